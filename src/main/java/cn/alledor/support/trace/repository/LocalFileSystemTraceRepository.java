/*
 * Writes each serialized trace as a UTF-8 JSON file under the configured location, in one folder
 * per hour, named by trace id and the current millisecond. The path is built from URI path
 * segments and its leading slashes are stripped, so it resolves relative to the working directory.
 */
package cn.alledor.support.trace.repository;

import cn.hutool.core.date.format.FastDateFormat;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.alledor.support.trace.domain.HttpServletTrace;
import cn.alledor.support.trace.properties.TraceProperties;
import cn.alledor.support.trace.serializer.TraceSerializer;

import java.io.File;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;

public class LocalFileSystemTraceRepository implements TraceRepository {

    private static final Logger log = LoggerFactory.getLogger(LocalFileSystemTraceRepository.class);

    protected final Pattern relativePathReplacingPattern = Pattern.compile("^/+");
    /**
     * FastDateFormat is thread-safe, so one shared instance serves concurrent pushes; the slashes
     * in the pattern make year, month, day and hour separate folders.
     */
    protected final FastDateFormat dateSeparatorFormatter = FastDateFormat.getInstance("yyyy/MM/dd/HH");

    @Override
    public void push(HttpServletTrace httpServletTrace, TraceSerializer traceSerializer, TraceProperties traceProperties) {

        // For location "traces", trace id "abc" and millis 1700000000000, the built path is
        // "/traces/yyyy/MM/dd/HH/abc.1700000000000.json", and it is written as
        // "traces/yyyy/MM/dd/HH/abc.1700000000000.json".
        File dest = FileUtil.writeUtf8String(
                traceSerializer.serialize(httpServletTrace),
                FileUtil.newFile(
                        ReUtil.replaceAll(
                                UriComponentsBuilder
                                        .newInstance()
                                        .pathSegment(
                                                traceProperties.getRepository().getLfs().getLocation(),
                                                dateSeparatorFormatter.format(new Date()),
                                                StrUtil.format("{}.{}.json", httpServletTrace.traceId(), System.currentTimeMillis())
                                        )
                                        .build()
                                        .getPath(),
                                relativePathReplacingPattern,
                                ""
                        )
                )
        );

        if(log.isInfoEnabled()) {
            log.info("已保存追踪日志({})至: {}", httpServletTrace.traceId(), dest.getAbsolutePath());
        }
    }

}
