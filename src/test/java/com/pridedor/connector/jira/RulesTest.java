/*
 * Unit checks of the rules the jobs depend on, with no host or feeder running: config validation,
 * how Settings reads its text values, how ContainerPager moves between containers and how
 * JwtCallCredentials reads a token.
 */
package com.pridedor.connector.jira;

import com.auth0.jwt.exceptions.JWTDecodeException;
import com.pridedor.connector.core.api.ContainerPager;
import com.pridedor.connector.core.feeder.JwtCallCredentials;
import com.pridedor.connector.core.model.Settings;
import com.pridedor.connector.core.model.dto.EntityDTOBase;
import com.pridedor.connector.core.validation.ConfigValidationError;
import com.pridedor.connector.core.validation.ConfigValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on. */
class RulesTest {

    private final ConfigValidator validator = new ConfigValidator();

    @Test
    void configValidatorRefusesAMissingSidAndABadInstanceName() {
        assertThrows(ConfigValidationError.class, () -> validator.validateSourceId(null, "jira"));
        // A blank sid counts as missing, just like null.
        assertThrows(ConfigValidationError.class, () -> validator.validateSourceId(" ", "jira"));
        assertDoesNotThrow(() -> validator.validateSourceId("sid-1", "jira"));
        assertThrows(ConfigValidationError.class, () -> validator.validateInstanceName("", "sid-1"));
        // A name with a space is refused, while letters, digits, underscore and hyphen pass.
        assertThrows(ConfigValidationError.class, () -> validator.validateInstanceName("my instance", "sid-1"));
        assertDoesNotThrow(() -> validator.validateInstanceName("Main_2-b", "sid-1"));
    }

    @Test
    void settingsReadThePortAsANumberAndTheFlagAsTrueOnlyForTrue() {
        // The port comes back as 0 when it is unset or not a number, instead of throwing.
        assertEquals(0, new Settings(null, null, null, null, null).getFeederPort());
        assertEquals(0, new Settings(null, "fifty", null, null, null).getFeederPort());
        assertEquals(50051, new Settings(null, "50051", null, null, null).getFeederPort());
        assertFalse(new Settings(null, null, null, null, null).isIndexAllObjects());
        // Only the text true turns the flag on; on, which the checkbox posts, stays false.
        assertFalse(new Settings(null, null, null, null, "on").isIndexAllObjects());
        assertTrue(new Settings(null, null, null, null, "true").isIndexAllObjects());
    }

    @Test
    void containerPagerPagesEachContainerInTurnPassingOverEmptyOnes() {
        // Page size 2 over [a,b,c], [], [d], []: the first container gives [a,b] and then [c];
        // hasNextPage skips the empty second one without returning an empty page; [d] gives one
        // page; the trailing empty one leaves hasNextPage false.
        final ContainerPager<Item, List<String>> pager = new ContainerPager<>(2,
                List.of(List.of("a", "b", "c"), List.of(), List.of("d"), List.of())) {
            private List<String> items = List.of();

            @Override
            protected void prepareContainer(final List<String> container) {
                // Swapping the list is all the per-container setup needed, since hasNextPage
                // resets the offset itself.
                items = container;
            }

            @Override
            protected List<Item> preparePage(final int offset, final int toIndex) {
                // Each page is the slice between the offset and toIndex that the pager hands in.
                return items.subList(offset, toIndex).stream().map(Item::new).collect(Collectors.toList());
            }

            @Override
            protected int getSize() {
                return items.size();
            }
        };
        final List<List<String>> pages = new ArrayList<>();
        while (pager.hasNextPage()) {
            pages.add(pager.nextPage().stream().map(Item::getId).collect(Collectors.toList()));
        }
        assertEquals(List.of(List.of("a", "b"), List.of("c"), List.of("d")), pages);
    }

    @Test
    void jwtCallCredentialsReadTheSidAndRefuseANonJwt() {
        assertEquals("sid-1", new JwtCallCredentials(StandIns.token("sid-1")).getSid());
        // A token that does not decode fails in the constructor, before any call is made.
        assertThrows(JWTDecodeException.class, () -> new JwtCallCredentials("not-a-jwt"));
    }

    private static final class Item extends EntityDTOBase {
        Item(final String id) {
            // The id is the only value the assertions read; getUrl just returns the base URL.
            super(id, 0, 0);
        }

        @Override
        public String getUrl(final String baseUrl) {
            return baseUrl;
        }
    }
}
