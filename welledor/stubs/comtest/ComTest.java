/*
 * Stand-in for the ComTest generator library, which can't be had: a small working replacement
 * holding only the member that this plug-in calls.
 */
package comtest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the test blocks of a Java source file into a JUnit 4 test class.
 */
public class ComTest {

    /**
     * Matches only when `package` is the first word on the line; the loop below keeps the first
     * match.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;");
    /**
     * The lazy left part stops at the first `===`, and the right part ends before the trailing
     * semicolon. For example, `twice(3) === 7;` gives `twice(3)` and `7`.
     */
    private static final Pattern COMPARISON = Pattern.compile("^(.+?)\\s*===\\s*(.+?)\\s*;\\s*$");

    /**
     * Writes &lt;Name&gt;Test.java from the blocks between a line holding
     * &lt;pre name="test"&gt; and the line holding &lt;/pre&gt;, one test method a block.
     * @param path absolute path of a .java file
     * @return absolute path of the file written, or null when nothing was written
     */
    public static String processFile(String path) {
        File source = new File(path);
        // Strips only a trailing `.java`, so `Calc.java` becomes `Calc`.
        String name = source.getName().replaceFirst("\\.java$", "");
        List<String> lines;
        try {
            lines = Files.readAllLines(source.toPath());
        } catch (IOException e) {
            // A file that can't be read, or whose bytes aren't valid UTF-8 for `readAllLines`,
            // gives null and writes nothing.
            return null;
        }
        String pkg = "";
        for (String line : lines) {
            Matcher m = PACKAGE.matcher(line);
            if (m.find()) { pkg = m.group(1); break; }
        }
        // The directive settings are shared by the whole file, so the last occurrence in any block
        // applies to every test.
        String testPkg = pkg, throwsClause = "";
        File dir = source.getAbsoluteFile().getParentFile();
        boolean staticImport = true, classImport = false, packageImport = false;
        Set<String> imports = new LinkedHashSet<>();
        // Keeps the blocks in source order, keyed by the 1-based line of the opening tag; that
        // number becomes the method name.
        Map<Integer, StringBuilder> tests = new LinkedHashMap<>();
        StringBuilder body = null;
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1);
            if (body == null) {
                // Any code on the opening-tag line itself is ignored.
                if (line.contains("<pre name=\"test\">")) tests.put(n, body = new StringBuilder());
                continue;
            }
            // Text on the closing-tag line is dropped.
            if (line.contains("</pre>")) { body = null; continue; }
            // Removes the surrounding space and one leading Javadoc asterisk: `" *   twice(2) ===
            // 4;"` becomes `"twice(2) === 4;"`.
            String code = line.trim().replaceFirst("^\\*", "").trim();
            // `#import a.B;` becomes `import a.B;` as written; the set drops duplicates.
            if (code.startsWith("#import ")) imports.add(code.substring(1));
            else if (code.startsWith("#PACKAGE=")) testPkg = code.substring(9).trim();
            else if (code.startsWith("#DIRECTORY=")) {
                File d = new File(code.substring(11).trim());
                // A relative path is resolved against the current value of `dir`, which may
                // already have been changed by an earlier directive.
                dir = d.isAbsolute() ? d : new File(dir, d.getPath());
            }
            else if (code.startsWith("#THROWS ")) throwsClause = " throws " + code.substring(8).trim();
            else if (code.equals("#NOIMPORT")) staticImport = false;
            else if (code.equals("#STATICIMPORT")) staticImport = true;
            else if (code.equals("#CLASSIMPORT")) classImport = true;
            else if (code.equals("#PACKAGEIMPORT")) packageImport = true;
            else if (!code.startsWith("#")) {
                Matcher m = COMPARISON.matcher(code);
                body.append("        ").append(m.matches() ? "assertEquals(\"" + name + ".java line " + n
                        + "\", " + m.group(2) + ", " + m.group(1) + ");" : code).append('\n');
            }
        }
        // No block at all means no file is written.
        if (tests.isEmpty()) return null;

        StringBuilder out = new StringBuilder();
        if (!testPkg.isEmpty()) out.append("package ").append(testPkg).append(";\n\n");
        out.append("import org.junit.Test;\nimport static org.junit.Assert.*;\n");
        // These imports are added only when the source has a package, because a class in the
        // default package can't be imported.
        if (!pkg.isEmpty()) {
            if (staticImport) out.append("import static ").append(pkg).append('.').append(name).append(".*;\n");
            if (classImport) out.append("import ").append(pkg).append('.').append(name).append(";\n");
            if (packageImport) out.append("import ").append(pkg).append(".*;\n");
        }
        for (String imp : imports) out.append(imp).append('\n');
        out.append("\npublic class ").append(name).append("Test {\n");
        for (Map.Entry<Integer, StringBuilder> test : tests.entrySet())
            out.append("\n    @Test\n    public void test").append(test.getKey()).append("()")
               .append(throwsClause).append(" {\n").append(test.getValue()).append("    }\n");
        out.append("}\n");
        File testFile = new File(dir, name + "Test.java");
        try {
            // Creates a `#DIRECTORY` target if needed; a failed write returns null.
            dir.mkdirs();
            Files.writeString(testFile.toPath(), out);
        } catch (IOException e) {
            return null;
        }
        // Normalizing removes the `.` and `..` parts that a relative directive can leave in the
        // path.
        return testFile.toPath().normalize().toString();
    }
}
