/*
 * A callback that takes a single text message through Tip.
 */
package app;

public interface Ilog {
    void Tip(String info);
}
