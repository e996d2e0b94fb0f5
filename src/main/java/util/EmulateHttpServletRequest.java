package util;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.mockito.Mockito;

/** A request with nothing in it (no cookies, headers or parameters), for calls made without one. */
public class EmulateHttpServletRequest extends HttpServletRequestWrapper {
    public EmulateHttpServletRequest() {
        super(Mockito.mock(HttpServletRequest.class));
        HttpServletRequest empty = (HttpServletRequest) getRequest();
        Mockito.when(empty.getHeaderNames()).thenReturn(Collections.emptyEnumeration());
        Mockito.when(empty.getParameterNames()).thenReturn(Collections.emptyEnumeration());
    }
}
