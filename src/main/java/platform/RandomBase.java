package platform;

import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;

/**
 * Random source of the platform (kotlin-stdlib's PlatformImplementations).
 */
public class RandomBase extends PlatformImplementations {

    public Random createRandom() {
        return defaultPlatformRandom();
    }
}
