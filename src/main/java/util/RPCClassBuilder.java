package util;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

/** A pool of RPCBase instances for each class name, built with RPCClassFactory. */
public class RPCClassBuilder {
    private static final ConcurrentHashMap<String, ObjectPool<RPCBase>> pools = new ConcurrentHashMap<>();

    public static RPCBase newInstance(String className) throws Exception {
        return pools.computeIfAbsent(className, name -> {
            GenericObjectPool<RPCBase> pool = new GenericObjectPool<>(new RPCClassFactory(name));
            pool.setMaxTotal(-1); // calls run at once in as many threads as come
            return pool;
        }).borrowObject();
    }

    public static void returnObject(RPCBase obj) {
        ObjectPool<RPCBase> pool = pools.get(obj.className);
        try {
            if (pool != null) {
                pool.returnObject(obj);
            }
        } catch (Exception e) {
            FF.log(e);
        }
    }
}
