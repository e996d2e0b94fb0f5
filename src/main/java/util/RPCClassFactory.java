/*
 * A Commons Pool factory that builds RPCBase handlers by reflective no-argument construction of
 * one class name and records that name on each instance. Destroying an instance clears its request
 * and response, only idle objects count as valid, and activation and passivation do nothing.
 */
package util;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.PooledObjectState;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class RPCClassFactory  implements PooledObjectFactory<RPCBase> {
    private String className;
    public RPCClassFactory(String className){
        this.className = className;
    }

    @Override
    public PooledObject<RPCBase> makeObject() throws Exception {
        try {
            RPCBase rpc = (RPCBase) Class.forName(className).newInstance();
            rpc.className = className;
            return new DefaultPooledObject<>(rpc);
        }catch (Exception e){
            FF.log("创建失败: "+e.getMessage());
            throw e;
        }

    }

    @Override
    public void destroyObject(PooledObject<RPCBase> pooledObject) throws Exception {
        FF.log(className+"实例被销毁");
        RPCBase obj = pooledObject.getObject();
        obj.clear();
    }

    @Override
    public boolean validateObject(PooledObject<RPCBase> pooledObject) {
        // An object is valid only while its pooled state is IDLE.
        return pooledObject.getState().compareTo(PooledObjectState.IDLE) == 0;
    }

    @Override
    public void activateObject(PooledObject<RPCBase> pooledObject) throws Exception {

    }

    @Override
    public void passivateObject(PooledObject<RPCBase> pooledObject) throws Exception {
    }
}
