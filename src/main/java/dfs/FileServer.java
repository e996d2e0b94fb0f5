package dfs;

import java.util.concurrent.ConcurrentHashMap;

/** The file server of each index: one InnerFileServer per index from 0 up; a negative index gives null. */
public class FileServer {
    private static final ConcurrentHashMap<Integer, IFileServer> servers = new ConcurrentHashMap<>();

    public static IFileServer getInstance(int serverIndex) {
        if (serverIndex < 0) {
            return null;
        }
        return servers.computeIfAbsent(serverIndex, InnerFileServer::new);
    }
}
