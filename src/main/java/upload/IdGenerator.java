/*
 * Returns a new random bundle ID by putting a fixed prefix in front of a random UUID.
 */
package upload;

import java.util.UUID;

/**
 * ID 生成器，格式：bundle_${uuid}。
 */
public abstract class IdGenerator {

    public static String generateBundleId() {
        return "bundle_" + UUID.randomUUID();
    }

}
