package welledor.popup.actions;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.junit.launcher.JUnitLaunchShortcut;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;

/**
 * Extension of operation: After the tests have been generated
 * and built, runs the first generated file as a JUnit test. 
 */
public class GenerateTestAndRunJUnit
       extends GenerateTest 
       implements IObjectActionDelegate
{
    
    /** 
     * Eclipse version text. 
     */
    public static final String ECVERSION = " for Eclipse 3.3";

    public GenerateTestAndRunJUnit( )
    {
        super( );
        // Ties the action to this command id, so bindings defined for the command reach it.
        setActionDefinitionId( "welledor.generateAndRun.run" );
    }
    
    
    /**
     * Runs the first generated test file with JUnit.
     */
    @Override
    protected void buildDone(
                Collection<IFile> outFiles 
            )
    {
        // The output files come from a HashSet, so the file launched is the first in its iteration
        // order, not the first one selected.
        if ( outFiles.size( ) > 0)
        {
            IFile [] launchFiles = new IFile[1];
            for (IFile f: outFiles)
            {
                launchFiles[0] = f;
                break;
            }
            ILaunchShortcut shortcut = new JUnitLaunchShortcut();
            // The launch mode is "run". With several affected projects, buildDone and this launch
            // happen once per project.
            shortcut.launch( new StructuredSelection( launchFiles ), "run" );
        }

    }
    
}
