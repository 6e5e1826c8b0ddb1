package com.drateria.sdk.core.internal.util;

import java.util.concurrent.ThreadFactory;

/**
 * Hands its calls on to Guava's ThreadFactoryBuilder: the name format takes the thread number
 * for "%d" ("vid-dispatcher-%d" gives vid-dispatcher-0, vid-dispatcher-1, ...).
 */
public class ThreadFactoryBuilder {

    private final com.google.common.util.concurrent.ThreadFactoryBuilder mBuilder =
            new com.google.common.util.concurrent.ThreadFactoryBuilder();

    public ThreadFactoryBuilder setNameFormat(String nameFormat) {
        mBuilder.setNameFormat(nameFormat);
        return this;
    }

    public ThreadFactory build() {
        return mBuilder.build();
    }
}
