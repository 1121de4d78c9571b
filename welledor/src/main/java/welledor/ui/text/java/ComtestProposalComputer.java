/*
 * Offers Java-editor content assist for ComTest: each directive name is completed from the text
 * already typed before the cursor, and when that text ends with part of "comtest" an example-block
 * template is offered as well; context information is always an empty list.
 */
package welledor.ui.text.java;

import comtest.StringUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

/**
 * This class provides autocompletion in the Java editor
 * for ComTest directives and the ComTest example block.
 */
public class ComtestProposalComputer implements IJavaCompletionProposalComputer
{
    
    static final String [] proposals = {
            "#STATICIMPORT",
            "#NOIMPORT",
            "#DIRECTORY=",
            "#PACKAGE=",
            "#DYNAMICIMPORT",
            "#CLASSIMPORT",
            "#PACKAGEIMPORT",
            "#COLUMNSEPARATOR",
            "#COLUMNCHAR",
            "#THROWS",
            "#import"
        };

    List<String> baseProposals;
    
    public ComtestProposalComputer( )
    {
        baseProposals = Arrays.asList( proposals );
    }
    
    /**
     * Compute the completion proposals, using test specific
     *   computations.
     */
    public List<ICompletionProposal> computeCompletionProposals(
                ContentAssistInvocationContext context, 
                @SuppressWarnings("unused")
                    IProgressMonitor monitor
            ) 
    {       
        List<ICompletionProposal> ret = new Vector<ICompletionProposal>( );
        try {
            int offs = context.getInvocationOffset( );
            // All document text from the start up to the cursor. A bad offset throws
            // BadLocationException, and the proposals gathered so far are returned.
            String buffer = context.getDocument( ).get( 0, offs );
            for (String proposal: proposals)
            {
                int i = StringUtilities.countEndIndex( buffer, proposal );
                // A nonzero count is taken as a partial match of this directive, and the text from
                // that index onward is what still has to be typed.
                if ( i != 0 )
                {
                    String replace = proposal.substring( i );
                     // Inserts the remainder at the cursor with replacement length 0, so nothing
                     // typed is removed, leaves the cursor after it, and shows the full directive
                     // name in the list.
                     ret.add( new CompletionProposal(
                         replace, 
                         offs, 0,
                         replace.length( ),
                         null,
                         proposal, 
                         null,
                         null
                         ));
                }
            }
            int i = StringUtilities.countEndIndex( buffer, "comtest" );
            if ( i == 0 ) return ret;
            // Indent of the cursor's line, so that the template's continuation lines line up under
            // the current comment.
            String indent = StringUtilities.getLineIndent(buffer, offs);
            String comtestBlock = "@example\n" + indent +
                                  "* <pre name=\"test\">\n" + indent +
                                  "* \n" + indent + "* </pre>";
             // The cursor goes two characters past this index, onto the empty line inside the pre
             // block. With an empty indent, p is 9 + 20 = 29, so the cursor lands at 31.
             int p = comtestBlock.indexOf( "* \n" );
             // Replaces the i characters before the cursor, the typed part of "comtest", with the
             // whole block.
             ret.add( new CompletionProposal (
                     comtestBlock,
                     offs - i, i,
                     p + 2,
                     null,
                     "ComTest example", null, null));
        } catch (BadLocationException e) {
            e.printStackTrace( );
        }
        
        return ret;
        
    } // end of computeCompletionProposals
    
    public void sessionEnded ( ) { }
    
    public void sessionStarted ( ) { }
    
    public List<IContextInformation> computeContextInformation(
                ContentAssistInvocationContext context, 
                IProgressMonitor monitor
            ) 
    {
        return new Vector<IContextInformation>( );
    }
    
    public String getErrorMessage ( ) {
        return "Error from ComTest";
    }
  
    
    
} // end of class ComtestProposalComputer
