package com.valnetec.analyse;

/**
 * The analyser the SDK reports its own events through (init, login, logout, purchases); activity
 * resume and pause are only logged. Its events take the same path as AnalyticsAgent's: the
 * dispatcher, the cache and the upload.
 */
public class LocalAnalyser extends AnalyticsAgent {
}
