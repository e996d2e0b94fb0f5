/*
 * Pairs one call's wakeup semaphore with the reply that onWholeMessage stores.
 */
package ralraTo;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class RPCContext{
    public Semaphore semp = new Semaphore(1);
    public JSONObject response;
}
