/*
 * Stand-in for the platform's cloud-community service: community users kept in memory by their id.
 */
package kd.bos.cloudcommunity.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudCommunityServiceImpl implements CloudCommunityService {
    private final Map<Long, CommunityUser> users = new ConcurrentHashMap<>();

    @Override
    public void save(CommunityUser user) {
        users.put(user.getUid(), user);
    }
}
