/*
 * Asks the content-assist computer that the JDT completion extension point registers for proposals
 * at an offset in a plain `Document`, with no editor or viewer. `propose` finds the registry entry
 * whose class is `ComtestProposalComputer`, creates it and calls it with a null monitor. The tests
 * cover finishing a partly typed directive, inserting an example block indented like the cursor's
 * line with the cursor left on its empty line, and getting nothing for an offset past the text.
 */
package welledor.ui.text.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.Test;

public class ComtestProposalComputerIT {

    private static List<ICompletionProposal> propose(Document document, int offset) throws Exception {
        // `get()` throws `NoSuchElementException` if `plugin.xml` registers no such computer.
        IConfigurationElement entry = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.jdt.ui.javaCompletionProposalComputer"))
                .filter(e -> ComtestProposalComputer.class.getName().equals(e.getAttribute("class")))
                .findFirst().get();
        IJavaCompletionProposalComputer computer =
                (IJavaCompletionProposalComputer) entry.createExecutableExtension("class");
        return computer.computeCompletionProposals(
                new ContentAssistInvocationContext(document, offset), null);
    }

    @Test
    public void completesADirectiveAtTheCursor() throws Exception {
        Document document = new Document("/**\n * #NOI");
        // `#NOI` matches only `#NOIMPORT`, and applying it replaces the typed part with the whole
        // directive.
        List<ICompletionProposal> proposals = propose(document, document.getLength());
        assertEquals(1, proposals.size());
        assertEquals("#NOIMPORT", proposals.get(0).getDisplayString());
        proposals.get(0).apply(document);
        assertEquals("/**\n * #NOIMPORT", document.get());
    }

    @Test
    public void insertsTheExampleBlockWithTheLinesIndent() throws Exception {
        Document document = new Document("    /**\n\t * comtest");
        List<ICompletionProposal> proposals = propose(document, document.getLength());
        // Takes the last proposal, where the example block is expected to be.
        ICompletionProposal block = proposals.get(proposals.size() - 1);
        assertEquals("ComTest example", block.getDisplayString());
        block.apply(document);
        // The tab indent comes from the cursor's line, not from the four spaces of the line above,
        // and the typed `comtest` is replaced.
        assertEquals("    /**\n\t * @example\n\t * <pre name=\"test\">\n\t * \n\t * </pre>", document.get());
        // Adding 5 skips the newline, tab, space, asterisk and space, so the cursor sits at the
        // end of the blank line inside the block.
        assertEquals(document.get().indexOf("\n\t * \n") + 5, block.getSelection(document).x);
    }

    @Test
    public void proposesNothingPastTheEnd() throws Exception {
        // Offset 10 lies past the end of the four-character text.
        assertTrue(propose(new Document("#NOI"), 10).isEmpty());
    }
}
