/*
 * Launches Spring Cloud Netflix's Eureka server (a served package, not part of the project) on port
 * 8761, without registering itself, for the services of this project to register with.
 */
package eureka;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

@SpringBootApplication
@EnableEurekaServer
public class EurekaServer {
    public static void main(String[] args) {
        new SpringApplicationBuilder(EurekaServer.class).properties(
                "server.port=8761",
                "eureka.client.register-with-eureka=false",
                "eureka.client.fetch-registry=false",
                "eureka.server.enable-self-preservation=false",
                "eureka.server.use-read-only-response-cache=false").run(args);
    }
}
