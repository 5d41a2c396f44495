package rng;

import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

/**
 * kotlin.random.Random backed by ThreadLocalRandom (as kotlin-stdlib's PlatformThreadLocalRandom).
 */
public class DefaultRandom extends AbstractPlatformRandom {

    @Override
    public java.util.Random getImpl() {
        return ThreadLocalRandom.current();
    }
}
