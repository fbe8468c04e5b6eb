/*
 * Stand-in for the platform's cloud-community service interface: keeps the community users who signed in.
 */
package kd.bos.cloudcommunity.api;

public interface CloudCommunityService {

    void save(CommunityUser user);
}
