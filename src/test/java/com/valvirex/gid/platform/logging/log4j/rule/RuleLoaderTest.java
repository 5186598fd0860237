/*
 * Writes small rule files under target/rule-loader-test and checks how RuleLoader fills a
 * RuleCache from them.
 */
package com.valvirex.gid.platform.logging.log4j.rule;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class RuleLoaderTest {

    private static RuleFile ruleFile(String name, String... lines) throws IOException {
        File file = new File("target/rule-loader-test", name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
        return new RuleFile(file.getPath());
    }

    @Test
    public void loadFileLoadsTheGivenFileIntoTheGivenCache() throws IOException {
        RuleLoader loader = new RuleLoader(ruleFile("own.txt", "A:one = suppress_all", "A:two = suppress_all"),
                new RuleParser(), new RuleCache());
        RuleCache cache = new RuleCache();
        // Loading other.txt into a fresh cache gives 3 entries, so the loader's own file, with its
        // 2 rules, is not read into that cache. The lookup returns redirect_all, which only B:3
        // carries, so the key 3 is chosen over one, whose rule is suppress_all.
        loader.loadFile(ruleFile("other.txt", "B:one = suppress_all", "B:two = redirect_all", "B:3 = redirect_all"), cache);
        assertEquals(3, cache.getLevel2Count());
        assertEquals("redirect_all", cache.getRuleAction("B", new String[] {"3", "one"}));
    }

    @Test
    public void commentAndMalformedLinesAreSkippedAndTheOthersLoad() throws IOException {
        // Of seven lines, the test expects only C:good and C:42 to load. The comment, the line
        // with no =, the one with two =, the one with two colons and the one with an empty key are
        // all skipped.
        RuleFile file = ruleFile("mixed.txt", "# C:comment = suppress_all", "C:good = suppress_all", "no separator",
                "C:b = c = d", "C:b:c = d", "C: = suppress_all", "C:42 = redirect_all");
        RuleCache cache = new RuleCache();
        new RuleLoader(file, new RuleParser(), cache).loadFile();
        assertEquals(2, cache.getLevel2Count());
        assertEquals("redirect_all", cache.getRuleAction("C", new String[] {"42", "good"}));
    }
}
