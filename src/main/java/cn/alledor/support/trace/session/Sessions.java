/*
 * Static holder for the current request's SessionPayload in a TransmittableThreadLocal. The filter
 * sets and removes it; readers fetch the payload or one of its properties and get null when
 * nothing is set.
 */
package cn.alledor.support.trace.session;

import cn.hutool.core.lang.func.Func1;
import cn.hutool.core.lang.func.LambdaUtil;
import cn.hutool.core.util.ClassUtil;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Date;

public class Sessions {

    /**
     * Overriding childValue makes newly created threads start from initialValue, which is null
     * here, instead of inheriting the parent's payload.
     */
    private static final TransmittableThreadLocal<SessionPayload> sessions = new TransmittableThreadLocal<>() {
        @Override
        protected SessionPayload childValue(SessionPayload parentValue) {
            return initialValue();
        }
    };

    public static <S extends SessionPayload> void set(S sp) {
        sessions.set(sp);
    }

    public static void remove() {
        sessions.remove();
    }

    public static String traceId() {
        return get(SessionPayload::getTraceId);
    }

    public static Date establishTime() {
        return get(SessionPayload::getEstablishTime);
    }

    public static SessionPayload get() {
        return sessions.get();
    }

    public static <S extends SessionPayload> S get(Class<S> st) {
        SessionPayload sp = get();
        return sp == null ? null : st.cast(sp);
    }

    public static <S extends SessionPayload, V> V get(Func1<S, V> getter) {
        // The getter's implementing class, for example SessionPayload for
        // SessionPayload::getTraceId, is resolved and loaded, and the payload is cast to it before
        // the call.
        S t = get(ClassUtil.loadClass(LambdaUtil.resolve(getter).getImplClass()));
        return t == null ? null : getter.callWithRuntimeException(t);
    }
}
