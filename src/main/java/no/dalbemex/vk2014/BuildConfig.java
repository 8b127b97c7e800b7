package no.dalbemex.vk2014;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
