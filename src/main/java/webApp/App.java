/*
 * Servlet context listener that starts the service in a fixed order. It loads the IApp class named
 * in the settings and derives appName. If the IApp asks for a database, it applies the IApp's DB
 * config and runs the schema script. Last it registers with Eureka, passes the discovery client to
 * WSRPC, and calls onStartup. The public static fields are filled during startup and read from
 * here on. contextDestroyed uses iApp and eurekaClient, so it needs a completed contextInitialized
 * before it.
 */
package webApp;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.appinfo.providers.EurekaConfigBasedInstanceInfoProvider;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryClient;

import config.CacheConfig;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Scanner;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import ralraTo.WSRPC;

import util.DBF;
import util.FF;

/**
 * Starts the service: its settings, the IApp named in them, the system tables, and its
 * registration with Eureka, which WSRPC uses to find the other services.
 */
@WebListener
public class App implements ServletContextListener {
    public static String AppRoot = "";
    public static String FileRoot = CacheConfig.get("/文件服务/文件根目录", "/tmp/app-files");
    public static String appName = "app";
    public static String IPADDRESS = CacheConfig.get("/系统配置/本机IP地址", "127.0.0.1");
    /**
     * Set only after every statement of schema.sql has run without an exception.
     */
    public static boolean systemTableInitOK = false;

    private IApp iApp;
    private DiscoveryClient eurekaClient;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        AppRoot = context.getRealPath("/");
        try {
            // The class name comes from the settings. Any load or cast failure is rethrown as
            // IllegalStateException, which stops the context from starting.
            iApp = (IApp) Class.forName(CacheConfig.get("/系统配置/应用类", "webApp.IApp")).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("IApp 无法加载：" + FF.exceptionMessage(e), e);
        }
        iApp.initSomePath(context);
        String contextPath = context.getContextPath();
        // An IApp name wins. Otherwise the context path loses its leading slash, so "/shop" gives
        // "shop", and the root path "" gives "app".
        appName = iApp.getAppname() != null ? iApp.getAppname() : contextPath.isEmpty() ? "app" : contextPath.substring(1);
        if (iApp.needDBPool()) {
            iApp.beforeDBPoolInitOK();
            if (iApp.getDBConfig() != null) {
                DBF.getInstance().setConfig(iApp.getDBConfig());
            }
            // afterInitSystemTable runs only when the schema script succeeded. A failure is only
            // logged and does not stop startup.
            initSystemTable();
            if (systemTableInitOK) {
                iApp.afterInitSystemTable();
            }
        }
        // Registration runs whether or not a database was set up.
        registerWithEureka(contextPath);
        iApp.onStartup();
    }

    /** Runs schema.sql, statement by statement. */
    private static void initSystemTable() {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try (InputStream in = App.class.getResourceAsStream("/schema.sql")) {
            // If schema.sql is missing, in is null and the Scanner below throws. That lands in the
            // catch and leaves systemTableInitOK false.
            con = dbf.getConnection("");
            // The "\A" delimiter reads the whole stream as one token, which is then cut at each
            // ";". For example, "create a;create b;" gives two statements plus a blank piece, and
            // the blank piece is skipped.
            for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";")) {
                if (!sql.trim().isEmpty()) {
                    FF.executeSQL(con, sql);
                }
            }
            systemTableInitOK = true;
        } catch (Exception e) {
            FF.log("系统表初始化失败：" + FF.exceptionMessage(e));
        } finally {
            // Runs whether or not the script failed, so the connection goes back to DBF even on
            // error.
            dbf.releaseConnection(con);
        }
    }

    private void registerWithEureka(String contextPath) {
        // A port of 0 from the IApp means "not set": the setting is used instead, with 8080 as its
        // default.
        int port = iApp.getNonSecurePort() != 0 ? iApp.getNonSecurePort() : CacheConfig.get("/系统配置/HTTP端口", 8080);
        String vipName = iApp.getVirtualHostName() != null ? iApp.getVirtualHostName() : appName;
        String hostName = iApp.getHostName(false);
        // Instance config whose values come from this listener rather than from the library's own
        // property lookup.
        MyDataCenterInstanceConfig config = new MyDataCenterInstanceConfig() {
            @Override
            public String getAppname() {
                return appName;
            }

            @Override
            public String getVirtualHostName() {
                return vipName;
            }

            @Override
            public String getIpAddress() {
                return IPADDRESS;
            }

            @Override
            public int getNonSecurePort() {
                return port;
            }

            @Override
            public String getHostName(boolean refresh) {
                // With no host name from the IApp, the library's own lookup is used.
                return hostName != null ? hostName : super.getHostName(refresh);
            }
        };
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("local_ipaddress", IPADDRESS);
        metadata.put("local_port", "" + port);
        metadata.put("contextPath", contextPath);
        // Empty when the APP_SERVICE_SHARDING system property is not set.
        metadata.put("APP_SERVICE_SHARDING", System.getProperty("APP_SERVICE_SHARDING", ""));
        // The IApp may add or change entries before the map is handed to the manager.
        iApp.registerAppMetadata(metadata);
        ApplicationInfoManager manager = new ApplicationInfoManager(config, new EurekaConfigBasedInstanceInfoProvider(config).get());
        manager.registerAppMetadata(metadata);
        eurekaClient = new DiscoveryClient(manager, new DefaultEurekaClientConfig());
        // Marked UP only after the discovery client exists.
        manager.setInstanceStatus(InstanceInfo.InstanceStatus.UP);
        WSRPC.init("http://" + IPADDRESS + ":" + port + contextPath, eurekaClient, vipName, IPADDRESS);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Shutdown order: the app's own hook first, then WSRPC, and last the Eureka client.
        iApp.onShutdown();
        WSRPC.shutdown();
        eurekaClient.shutdown();
    }
}
