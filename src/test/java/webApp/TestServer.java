package webApp;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.mockito.Mockito;

import ralraTo.WSRPC;

/**
 * The web app in an embedded Tomcat 9, from the build's classes, with its annotations scanned as
 * Tomcat does. The web app loads its classes from the test's class path, so tests and web app share
 * their static state; a Mockito EurekaClient stands for Eureka.
 */
public class TestServer {
    public static int port;
    private static Tomcat shared;

    static {
        try {
            System.setProperty("/系统配置/应用类", "webApp.TestIApp");
            System.setProperty("/文件服务/文件根目录", Files.createTempDirectory("files").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shared server, started once. */
    public static synchronized int start() throws Exception {
        if (shared == null) {
            shared = startTomcat();
            port = shared.getConnector().getLocalPort();
        }
        return port;
    }

    public static Tomcat startTomcat() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        WebappLoader loader = new WebappLoader();
        loader.setDelegate(true);
        ctx.setLoader(loader);
        ctx.setParentClassLoader(TestServer.class.getClassLoader());
        StandardRoot resources = new StandardRoot(ctx);
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        ctx.setResources(resources);
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        return tomcat;
    }

    /** An instance of a service at this test server (or at another port), with its sharding. */
    public static InstanceInfo instance(String service, int port, String sharding) {
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("local_ipaddress", "127.0.0.1");
        metadata.put("local_port", "" + port);
        metadata.put("contextPath", "");
        metadata.put("APP_SERVICE_SHARDING", sharding);
        return InstanceInfo.Builder.newBuilder().setAppName(service).setHostName("localhost").setIPAddr("127.0.0.1")
                .setPort(port).setMetadata(metadata).build();
    }

    /** Points WSRPC at a Mockito EurekaClient that hands out these instances of service, in turn. */
    public static void eureka(String service, InstanceInfo... instances) {
        EurekaClient client = Mockito.mock(EurekaClient.class);
        List<InstanceInfo> list = new ArrayList<>(Arrays.asList(instances));
        AtomicInteger next = new AtomicInteger(0);
        Mockito.when(client.getInstancesByVipAddress(service, false)).thenReturn(list);
        Mockito.when(client.getNextServerFromEureka(service, false)).thenAnswer(call -> {
            if (list.isEmpty()) throw new RuntimeException("No matches for the virtual host name :" + service);
            return list.get(next.getAndIncrement() % list.size());
        });
        WSRPC.init("", client, "app", "127.0.0.1");
    }
}
