/*
 * Stand-in for the platform's holder of the current language.
 */
package kd.bos.lang;

public interface LangHolder {
    Lang get();
}
