package cn.alledor.support.trace.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under the "trace" prefix; trace.enabled is read by the auto-configuration's condition.
 */
@Data
@ConfigurationProperties(prefix = "trace")
public class TraceProperties {

    private Repository repository = new Repository();

    @Data
    public static class Repository {

        private Lfs lfs = new Lfs();
    }

    /**
     * Local file system repository: the folder that the dated trace folders go under, relative to
     * the working directory.
     */
    @Data
    public static class Lfs {

        private String location = "logs";
    }
}
