/*
 * Decides whether a resource path is selected by configured Ant style include and exclude paths.
 * Each configured path is normalised once in the constructor and sorted into plain paths, compared
 * by string equality, or patterns, handed to a shared AntPathMatcher. match and matchStart share
 * one order of checks: exclude equality, then exclude patterns, then include equality, then
 * include patterns, and finally the default. The factory returns the shared NopPathPattern when
 * nothing is configured.
 */
package com.talnolio.javarebel.support.resource.virtual.pattern;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.lang.StringUtils;

import com.talnolio.jrebel.remoting.pattern.AntPathMatcher;

/**
 * A path pattern built from Ant style include and exclude paths.
 * <p>
 * Excludes take precedence over includes. If no includes are given, every path that is not excluded matches.
 * </p>
 *
 * <p>
 * the following preprocessing of path is performed:
 * </p>
 * <p>
 * <pre>
 *   \\  - equivalent to /
 * </pre>
 * </p>
 *
 */
public class AntPathPattern implements PathPattern {

    /** Factory method to create new Ant style path pattern instances if configuration is not empty. */
    public static PathPattern newInstance(String[] includes, String[] excludes) {
        // Null arrays are treated as empty, so two null or two empty arrays give the shared
        // match-all pattern instead of a new instance.
        if (includes == null) {
            includes = new String[0];
        }
        if (excludes == null) {
            excludes = new String[0];
        }
        if (includes.length == 0 && excludes.length == 0) {
            return NopPathPattern.INSTANCE;
        } else {
            // The factory always builds a case sensitive pattern.
            return new AntPathPattern(includes, excludes, true);
        }
    }

    /**
     * This matcher both classifies configured paths as patterns and matches against them.
     */
    private final AntPathMatcher matcher = new AntPathMatcher();

    /**
     * Each configured path lands in exactly one of the single or pattern arrays, and the
     * LinkedHashSet drops duplicates while keeping their order.
     */
    private final String[] includeSingles;
    private final String[] includePatterns;

    private final String[] excludeSingles;
    private final String[] excludePatterns;
    /**
     * True only when no includes were configured, and returned for any path that no rule decides.
     */
    private final boolean matchDefault;

    private final boolean caseSensitive;

    private final String descriptor;

    public AntPathPattern(String[] includes, String[] excludes, boolean caseSensitive) {
        Collection<String> includeSingles = new LinkedHashSet<String>();
        // The empty path is always an include. A path that is "" or "/" therefore matches unless
        // it is excluded, and matchStart on it succeeds through startsWith.
        includeSingles.add("");
        Collection<String> includePatterns = new LinkedHashSet<String>();
        for (int i = 0; i < includes.length; i++) {
            String path = includes[i];
            // Backslashes become slashes before case folding and classification, so
            // "WEB-INF\classes" is stored as "WEB-INF/classes".
            path = useSlashes(path);
            if (!caseSensitive) {
                path = path.toLowerCase();
            }
            if (matcher.isPattern(path)) {
                includePatterns.add(path);
            } else {
                includeSingles.add(path);
            }
        }
        Collection<String> excludeSingles = new LinkedHashSet<String>();
        Collection<String> excludePatterns = new LinkedHashSet<String>();
        for (int i = 0; i < excludes.length; i++) {
            String path = excludes[i];
            path = useSlashes(path);
            if (!caseSensitive) {
                path = path.toLowerCase();
            }
            if (matcher.isPattern(path)) {
                excludePatterns.add(path);
            } else {
                excludeSingles.add(path);
            }
        }
        this.includeSingles = includeSingles.toArray(new String[includeSingles.size()]);
        this.includePatterns = includePatterns.toArray(new String[includePatterns.size()]);
        this.excludeSingles = excludeSingles.toArray(new String[excludeSingles.size()]);
        this.excludePatterns = excludePatterns.toArray(new String[excludePatterns.size()]);
        this.matchDefault = includes.length == 0;
        this.caseSensitive = caseSensitive;

        // The descriptor lists the arrays as given, before slash and case conversion.
        StringBuffer sb = new StringBuffer();
        sb.append("Pattern");
        if (includes.length != 0) {
            sb.append(" includes=");
            sb.append(Arrays.asList(includes));
        }
        if (excludes.length != 0) {
            sb.append(" excludes=");
            sb.append(Arrays.asList(excludes));
        }

        descriptor = sb.toString();
    }

    public boolean match(String path) {
        if (!caseSensitive) {
            path = path.toLowerCase();
        }
        // Configured paths are kept without a leading slash, so "/WEB-INF/classes" and
        // "WEB-INF/classes" both equal the include "WEB-INF/classes".
        path = StringUtils.removeStart(path, "/");
        for (int i = 0; i < excludeSingles.length; i++) {
            if (excludeSingles[i].equals(path)) {
                return false;
            }
        }
        for (int i = 0; i < excludePatterns.length; i++) {
            if (matcher.match(excludePatterns[i], path)) {
                return false;
            }
        }
        for (int i = 0; i < includeSingles.length; i++) {
            if (includeSingles[i].equals(path)) {
                return true;
            }
        }
        for (int i = 0; i < includePatterns.length; i++) {
            if (matcher.match(includePatterns[i], path)) {
                return true;
            }
        }
        return matchDefault;
    }

    /**
     * Applies the same exclude checks as match, but an include succeeds when path can be the
     * leading part of it rather than all of it.
     */
    public boolean matchStart(String path) {
        if (!caseSensitive) {
            path = path.toLowerCase();
        }
        path = StringUtils.removeStart(path, "/");
        for (int i = 0; i < excludeSingles.length; i++) {
            // An exclude rejects only the path it names. So "web" is still taken when "web/x.jsp"
            // is excluded, as other paths under it may be included.
            if (excludeSingles[i].equals(path)) {
                return false;
            }
        }
        for (int i = 0; i < excludePatterns.length; i++) {
            if (matcher.match(excludePatterns[i], path)) {
                return false;
            }
        }
        for (int i = 0; i < includeSingles.length; i++) {
            // This is a plain string prefix test. With the include "WEB-INF/classes", the path
            // "WEB-INF" gives true.
            if (includeSingles[i].startsWith(path)) {
                return true;
            }
        }
        for (int i = 0; i < includePatterns.length; i++) {
            // The matcher's matchStart decides whether path can begin a match of the pattern.
            if (matcher.matchStart(includePatterns[i], path)) {
                return true;
            }
        }
        return matchDefault;
    }

    public boolean match(String path, boolean fullMatch) {
        // A true fullMatch requires the whole path to match; false accepts a leading part.
        return fullMatch ? match(path) : matchStart(path);
    }

    @Override
    public String toString() {
        return descriptor;
    }

    private static String useSlashes(String str) {
        return str.replace('\\', '/');
    }
}
