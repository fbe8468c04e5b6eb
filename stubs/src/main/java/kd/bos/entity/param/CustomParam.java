/*
 * Stand-in for the platform's request for custom parameters: the keys to read.
 */
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeySet = new HashSet<>();

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
