/*
 * Checks per-conversation send cooldowns on the shared cache, with the cooldown length set through
 * a static field to 30 seconds.
 */
package sh.lilith.lilithchat.common.cooldown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CooldownCacheTest {
    @Test
    public void remainingCooldownCountsDownPerConversation() {
        CooldownCache cache = CooldownCache.getInstance();
        CooldownCache.cooldownSeconds = 30;
        long now = System.currentTimeMillis();
        cache.recordTimestamp(now - 10000, 77L, 2);
        cache.recordTimestamp(now - 40000, 78L, 2);

        // A send recorded 10 seconds ago leaves 30 - 10 = 20. The send 40 seconds ago is past the
        // 30 and gives 0, not a negative number. Conversation (77, 3) has no record and also gives
        // 0.
        assertEquals(20, cache.getRemainingCooldown(77L, 2));
        assertEquals(0, cache.getRemainingCooldown(78L, 2));
        assertEquals(0, cache.getRemainingCooldown(77L, 3));

        // a new send restarts the conversation's cooldown
        cache.recordTimestamp(now, 78L, 2);
        assertEquals(30, cache.getRemainingCooldown(78L, 2));
    }
}
