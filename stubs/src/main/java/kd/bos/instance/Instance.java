/*
 * Stand-in for the platform's instance description: the cluster name from the system property "cluster.name".
 */
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("cluster.name", "default");
    }
}
