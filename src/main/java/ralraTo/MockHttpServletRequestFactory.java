/*
 * Supplies a commons-pool2 pool with Mockito mock HttpServletRequest objects. Each mock's
 * getCookies() is stubbed to return null, and other calls give Mockito's defaults. The destroy,
 * activate and passivate hooks do nothing, so pooled mocks get no setup or teardown between
 * borrows.
 */
package ralraTo;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.mockito.Mockito;

public class MockHttpServletRequestFactory implements PooledObjectFactory<HttpServletRequest> {
    @Override
    public PooledObject<HttpServletRequest> makeObject() throws Exception {
        HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
        // Stubbed so that code reading cookies sees a request with none.
        Mockito.when(request.getCookies()).thenReturn(null);

        return new DefaultPooledObject<>(request);
    }

    @Override
    public void destroyObject(PooledObject<HttpServletRequest> p) throws Exception {

    }

    @Override
    public boolean validateObject(PooledObject<HttpServletRequest> p) {
        return false;
    }

    @Override
    public void activateObject(PooledObject<HttpServletRequest> p) throws Exception {

    }

    @Override
    public void passivateObject(PooledObject<HttpServletRequest> p) throws Exception {

    }
}
