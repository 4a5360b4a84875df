package com.obmemex.djrasasayangemp3;

/** Receives the result of a finished {@link MetadataTask} on the main thread. */
public interface TaskListener<R> {

    void taskFinished(R result);
}
