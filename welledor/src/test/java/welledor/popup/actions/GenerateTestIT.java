/*
 * Drives the Generate Test actions from the extension registry on Java projects that the tests
 * build in the running workspace, then checks the files, dialogs, stderr output and JUnit results
 * they produce. The helpers create projects and source files, look up an action by extension point
 * and label, and give it a selection before running it as a menu click would. Warning dialogs are
 * collected and closed by a self-repeating UI timer. `waitFor` pumps the SWT event loop while
 * asynchronous work finishes. Everything here runs on the UI thread, because the helpers use
 * `Display.getCurrent()`.
 */
package welledor.popup.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.junit.JUnitCore;
import org.eclipse.jdt.junit.TestRunListener;
import org.eclipse.jdt.junit.model.ITestCaseElement;
import org.eclipse.jdt.junit.model.ITestElement.Result;
import org.eclipse.jdt.junit.model.ITestRunSession;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the actions as the workbench does, on Java projects made in the test workspace. The files
 * of the last good run are shared by all actions, so the test that needs no earlier run sorts first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GenerateTestIT {

    /** Two test blocks, at lines 3 and 11: the first passes, the second fails at line 12. */
    static final String CALC = "package p;\n/**\n * <pre name=\"test\">\n *   twice(2) === 4;\n"
            + " * </pre>\n */\npublic class Calc {\n    public static int twice(int x) { return 2 * x; }\n"
            + "    /**\n     * @example\n     * <pre name=\"test\">\n     * twice(3) === 7;\n"
            + "     * </pre>\n     */\n    public static void none() { }\n}\n";

    /**
     * Creates the project only on its first use, with the Java nature, `src/p` and a classpath of
     * `src`, the default JRE and JUnit 4. Later calls only add the file, and `create` fails if
     * that file already exists, so each test uses its own project or file names.
     */
    static IFile javaFile(String projectName, String name, String text) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (!project.exists()) {
            project.create(null);
            project.open(null);
            IProjectDescription description = project.getDescription();
            description.setNatureIds(new String[] { JavaCore.NATURE_ID });
            project.setDescription(description, null);
            project.getFolder("src").create(true, true, null);
            project.getFolder("src/p").create(true, true, null);
            JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
                    JavaCore.newSourceEntry(project.getFullPath().append("src")),
                    JavaRuntime.getDefaultJREContainerEntry(),
                    JavaCore.newContainerEntry(new Path("org.eclipse.jdt.junit.JUNIT_CONTAINER/4")) },
                    null);
        }
        IFile file = project.getFile("src/p/" + name);
        // `getBytes` uses the platform charset, which is enough for the ASCII sources used here.
        file.create(new java.io.ByteArrayInputStream(text.getBytes()), true, null);
        return file;
    }

    /** The action that plugin.xml registers at the extension point under the label. */
    static IActionDelegate delegate(String point, String label) throws Exception {
        // The first action whose label matches wins, and `createExecutableExtension` makes a new
        // instance on every call. So the main-menu and popup actions are separate objects that
        // share no fields.
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point))
            for (IConfigurationElement action : e.getChildren("action"))
                if (label.equals(action.getAttribute("label")))
                    return (IActionDelegate) action.createExecutableExtension("class");
        throw new AssertionError(label);
    }

    /**
     * Sets the selection before running, as the workbench does; both calls pass a null `IAction`.
     */
    static void popup(IActionDelegate action, IFile... files) {
        action.selectionChanged(null, new StructuredSelection(files));
        action.run(null);
    }

    /** Runs the job while closing each message dialog that it opens; returns their texts. */
    static String closingDialogs(Runnable job) {
        // Timers fire only while the event loop runs, which a modal dialog opened by the job does.
        // So the closer can act inside `job.run()`.
        Display display = Display.getCurrent();
        StringBuilder texts = new StringBuilder();
        Runnable closer = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells())
                    if ("ComTest warning".equals(shell.getText())) {
                        // Label texts are appended with no separator, so several dialogs read as
                        // one string.
                        texts.append(labels(shell));
                        shell.close();
                    }
                // Re-arms itself, so dialogs opened later in the same job are also closed.
                display.timerExec(50, this);
            }
        };
        display.timerExec(50, closer);
        job.run();
        // Cancels the pending timer so the closer stops running into later tests.
        display.timerExec(-1, closer);
        return texts.toString();
    }

    /**
     * Depth first: a `Label` gives its own text, and a `Composite` gives the texts of its children
     * in order.
     */
    static String labels(Control control) {
        String text = control instanceof Label ? ((Label) control).getText() : "";
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren()) text += labels(child);
        return text;
    }

    /**
     * Gives up silently after 60 seconds; the caller's assertions then report the failure. When no
     * event is waiting, it sleeps 20 ms instead of spinning.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            if (!Display.getCurrent().readAndDispatch()) Thread.sleep(20);
    }

    /** A popup Generate Test that counts the calls of buildDone. */
    static class Counting extends GenerateTest {
        int buildsDone;
        /**
         * No `super` call, so whatever `GenerateTest` does in `buildDone` is skipped and only
         * counted.
         */
        protected void buildDone(Collection<IFile> testFiles) { buildsDone++; }
    }

    /**
     * Sorts first by name, so its opening main-menu run finds no earlier popup run and must show
     * exactly one warning.
     */
    @Test
    public void aMainMenuRunNeedsAnEarlierPopupRunThenRepeatsIt() throws Exception {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IActionDelegate mainMenu = delegate("org.eclipse.ui.actionSets", "Generate Test");
        ((IWorkbenchWindowActionDelegate) mainMenu).init(window);
        ISetSelectionTarget packages = (ISetSelectionTarget) window.getActivePage().showView(JavaUI.ID_PACKAGES);
        assertEquals("Run first one time from PopUp menu", closingDialogs(() -> mainMenu.run(null)));

        IFile calc = javaFile("menu", "Calc.java", CALC);
        popup(delegate("org.eclipse.ui.popupMenus", "Generate Test"), calc);
        IFile out = calc.getParent().getFile(new Path("CalcTest.java"));
        // Deleting the popup's output means the `exists` check below proves that the second
        // main-menu run wrote it again.
        out.delete(true, null);
        // Gives the window a Java element selection in the Package Explorer before the main-menu
        // run, as a user's click would.
        packages.selectReveal(new StructuredSelection(JavaCore.create(calc)));
        assertEquals("", closingDialogs(() -> mainMenu.run(null)));
        assertTrue(out.exists());
    }

    @Test
    public void buildDoneIsReachedOncePerAffectedProject() throws Exception {
        // Built directly rather than from the registry, so the counter can be read afterwards.
        Counting action = new Counting();
        popup(action, javaFile("one", "Calc.java", CALC), javaFile("two", "Calc.java", CALC));
        // Two projects in one selection give exactly two `buildDone` calls, one for each project.
        assertEquals(2, action.buildsDone);
        for (String project : new String[] { "one", "two" })
            assertTrue(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(project + "/src/p/CalcTest.java")).exists());
    }

    /**
     * One `Counting` instance runs all three cases, so the final zero shows that none of them
     * reached `buildDone`.
     */
    @Test
    public void errorPathsLeaveNoOutputInTheProject() throws Exception {
        Counting action = new Counting();
        // The class is renamed to match the file name, so the source is valid, and only the name
        // ending triggers the refusal.
        IFile named = javaFile("errors", "CalcTest.java", CALC.replace("Calc {", "CalcTest {"));
        String dialogs = closingDialogs(() -> popup(action, named));
        assertTrue(dialogs, dialogs.startsWith("Do not run for names ending with test.java"));
        assertFalse(named.getParent().getFile(new Path("CalcTestTest.java")).exists());

        IFile empty = javaFile("errors", "Empty.java", "package p;\npublic class Empty { }\n");
        // Swaps in a capturing stderr and restores it in `finally`, even if the action throws.
        // Autoflush makes the text visible before it is read.
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            popup(action, empty);
        } finally {
            System.setErr(stderr);
        }
        // A source with no test block makes the generator write nothing, and the action reports
        // the path on stderr.
        assertTrue(err.toString().contains("ERROR> " + empty.getLocation()));
        assertFalse(new File(empty.getLocation().toFile().getParentFile(), "EmptyTest.java").exists());

        File away = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "away");
        // Inserts a `#DIRECTORY` line inside the first test block, pointing at an absolute folder
        // under the workspace root that belongs to no project.
        popup(action, javaFile("errors", "Calc.java", CALC.replace(" *   twice", " * #DIRECTORY=" + away + "\n *   twice")));
        assertTrue(new File(away, "CalcTest.java").exists());
        assertEquals(0, action.buildsDone);
    }

    @Test
    public void popupWritesACompilingTestClassNextToTheSource() throws Exception {
        IFile calc = javaFile("popup", "Calc.java", CALC);
        popup(delegate("org.eclipse.ui.popupMenus", "Generate Test"), calc);
        // Reads the generated test class back from the workspace so that its method names can be
        // checked.
        String test = new String(calc.getParent().getFile(new Path("CalcTest.java")).getContents().readAllBytes());
        // Methods are named after the line of each block's opening tag: 3 and 11 in `CALC`.
        assertTrue(test, test.contains("public void test3()") && test.contains("public void test11()"));
        // The class file in `bin` shows that the project was built after the source was generated.
        assertTrue(calc.getProject().getFile("bin/p/CalcTest.class").exists());
    }

    @Test
    public void runJUnitShowsThePassAndTheFailure() throws Exception {
        // One-element arrays let the anonymous listener and the lambda update values that must be
        // effectively final.
        int[] passedFailed = new int[2];
        StringBuilder trace = new StringBuilder();
        boolean[] finished = { false };
        TestRunListener listener = new TestRunListener() {
            public void testCaseFinished(ITestCaseElement test) {
                // Index 0 counts passes and index 1 counts anything else.
                passedFailed[test.getTestResult(false) == Result.OK ? 0 : 1]++;
                if (test.getFailureTrace() != null) trace.append(test.getFailureTrace().getTrace());
            }
            public void sessionFinished(ITestRunSession session) { finished[0] = true; }
        };
        // Registered before the launch and removed in `finally`, so the listener never sees
        // sessions from other tests.
        JUnitCore.addTestRunListener(listener);
        try {
            popup(delegate("org.eclipse.ui.popupMenus", "Generate Test and Run JUnit"), javaFile("junit", "Calc.java", CALC));
            // The launch is asynchronous, so this waits on the UI thread for the session to end.
            waitFor(() -> finished[0]);
        } finally {
            JUnitCore.removeTestRunListener(listener);
        }
        // `twice(2) === 4` passes; `twice(3) === 7` fails, because `twice(3)` returns 6.
        assertEquals("[1, 1]", Arrays.toString(passedFailed));
        // The generated assertion message names the source file and the line of the failing
        // comparison.
        assertTrue(trace.toString(), trace.toString().contains("Calc.java line 12"));
    }
}
