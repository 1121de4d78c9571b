package welledor.popup.actions;

import comtest.ComTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Plugin to run ComTest. Works both from the right-click popup menu
 * and from the common menu of eclipse.
 * <ul>
 * <li>ISelection is null => nothing selected;
 * <li>else it should be an IStructuredSelection;
 * <li>it should consist of IFile's
 * </ul>
 * <dl>
 * <dt>IObjectActionDelegate
 * <dd>gets always a selection. Requires setActivePart. 
 * <dt>IWorkbenchWindowActionDelegate
 * <dd>has to find the current selection from the workbench window.
 * <dt>selectionChanged(IAction action, ISelection selection)
 * <dd>Called when the selection is changed.
 * </dl>
 */
public class GenerateTest extends Action implements
        IObjectActionDelegate,
        IWorkbenchWindowActionDelegate {
    
    /**
     * Progress monitor that calls doTheDone only once, when done.
     */
    abstract static class OnceDonner extends NullProgressMonitor
    {
        /**
         * Set before doTheDone runs, so a done() call made from inside doTheDone, or any later
         * call, returns at once.
         */
        boolean alreadyDone = false;
        
        protected abstract void doTheDone() throws CoreException;
        
        /**
         * Final so subclasses cannot bypass the once-only guard. A CoreException from doTheDone is
         * printed and not passed on to the caller of done().
         */
        public final void done( )
        {
            if ( alreadyDone ) return;
            alreadyDone = true;
            try {
                doTheDone( );
            } catch ( CoreException e ) {
                e.printStackTrace();
            }
        }
        
        public boolean isDone() { return alreadyDone; }
        
    }
    
    /** 
     * Current files to process 
     */
    private Collection<IFile> files;
    
    /**
     * The current window for floating menu without selection 
     */
    private IWorkbenchWindow window = null;
    
    /**
     * Creates the action and initializes files.
     */
    public GenerateTest( )
    {  
        files = new ArrayList<IFile>( );
    }
    
    static class ComtestRun implements IWorkspaceRunnable
    {
        /**
         * Shared by all runs. It holds the inputs of the last run that mapped at least one output
         * into a project, and is used when a run starts with no files.
         */
        private static Collection<IFile> staticfiles = new ArrayList<IFile>( );       
        
        Collection<IFile> myInFiles = new Vector<IFile>( );
        Set<IProject>  myAffectedProjects = new HashSet<IProject>( );
        Set<IFile>     myOutFiles = new HashSet<IFile> ( );
        
        public ComtestRun(Collection<IFile> files)
        {
            // An empty argument falls back to the remembered files. If those are empty too, the
            // run has nothing to do.
            if ( files.size( ) > 0 )
            {
                this.myInFiles.addAll( files );
            }
            if ( myInFiles.size( ) == 0 ) 
            {
                this.myInFiles.addAll( staticfiles );
            }
        }
        
        public boolean checkFiles(IWorkbenchWindow window)
        {
            // A null window means the popup path, where an empty list passes and run processes
            // nothing. Only the main-menu path reports an empty list.
            if ( myInFiles.size( ) > 0 ) return true;
            if ( window == null ) return true;
            
            MessageDialog.openInformation(
                    window.getShell( ),
                    "ComTest warning",
                    "Run first one time from PopUp menu");
            return false; 
        }
        
        @Override
        public void run( IProgressMonitor monitor ) throws CoreException
        {
            boolean goodfiles = false;
            for (IFile file: this.myInFiles)
            {
                IProject project = file.getProject( );
                
                IPath inPath = file.getLocation( );
                String inname = inPath.toString( );
                String lowername = inname.toLowerCase( );
                // Names ending in test.java, compared without case, are skipped unless they end in
                // comtest.java.
                if ( lowername.endsWith( "test.java" ) 
                     && ! lowername.endsWith( "comtest.java" ) )
                {
                    // The dialog appears only for a single input, so a multi-file selection is not
                    // interrupted for each file.
                    if ( myInFiles.size( ) <= 1 )
                    MessageDialog.openInformation(
                            null,
                            "ComTest warning",
                            "Do not run for names ending with test.java: \n"
                            + inname);
                    continue;
                }
                
                String outname = ComTest.processFile(
                        inname
                );
                // A null name from processFile marks a failed file. It is reported on stderr and
                // does not count as good.
                if ( outname != null )
                {
                    IPath projectLocation = project.getLocation( );
                    
                    IPath outPath = new Path(outname);
                    // The output is used only when it lies inside the project folder. For example,
                    // a project at /w/p (2 segments) and output /w/p/src/ATest.java match in 2
                    // segments, giving the project-relative path src/ATest.java. Outputs elsewhere
                    // are neither refreshed nor built.
                    int count = outPath.matchingFirstSegments( projectLocation );
                    
                    if ( count == projectLocation.segmentCount( ) )
                    {
                        IFile outFile = project.getFile( 
                            outPath.removeFirstSegments( count )
                        );
                        this.myAffectedProjects.add( outFile.getProject( ) );
                        IContainer parent = outFile.getParent( );
                        // Refreshes the parent so the workspace sees the file written by
                        // processFile before the project is built.
                        parent.refreshLocal( IResource.DEPTH_INFINITE, null );
                        this.myOutFiles.add( outFile );
                        goodfiles = true;
                    }
                }
                else
                {
                    System.err.println( "ERROR> " + inname );
                }
            }
            // The remembered files change only when this run produced a usable output, so a run
            // where every file failed keeps the previous list.
            if ( goodfiles )
            {
                staticfiles.clear( );
                staticfiles.addAll( this.myInFiles );
            }
            
        }
        
        public Collection<IProject> getAffectedProjects( )
        {
            return myAffectedProjects;
        }
        
        public Collection<IFile> getOutFiles( )
        {
            return myOutFiles;
        }
    }
    
    /**
     * Nothing is done here. The files are collected in selectionChanged.
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(
     *        org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    @SuppressWarnings("unused")
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        return;
    }
    
    /**
     * Run for the current selection. Reads in the files
     * from the current selection and runs ComTest for them.
     * At the end it builds all affected projects.
     * If there is no current selection, runs for the
     * files given the last time.
     */
    @Override
    public void run( )
    {
        run( null );
    }
    
    /**
     * Run for the current selection. Reads in the files
     * from the current selection and runs ComTest for them.
     * At the end it builds all affected projects.
     * If there is no current selection, runs for the
     * files given the last time.
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @Override
    public void run( IAction action )
    {
        // On the main-menu path no selection is delivered, so the current one is fetched from the
        // window first.
        if ( window != null )
        {
            selectionChanged( action, window.getSelectionService( ).getSelection( ) );
        }
        IWorkspace workspace = ResourcesPlugin.getWorkspace( );
        try {
            ComtestRun cr = new ComtestRun( files );
            if ( !cr.checkFiles( window ) ) return;
            
            // The workspace root is the scheduling rule, so no other resource change runs at the
            // same time as this one.
            workspace.run( cr, workspace.getRoot( ), 0, null );
            
            // For each affected project the steps chain through done(): build, run ComTest again
            // over the same inputs, build again, then buildDone. The host never calls done() on
            // the monitor handed to build or run, so each stage is done when its call returns;
            // OnceDonner keeps each stage from starting twice. buildDone therefore runs once per
            // project, each time with the output set of all projects.
            for (final IProject project: cr.getAffectedProjects( ))
            {
               OnceDonner built = new OnceDonner( )
                       {
                            protected void doTheDone( ) throws CoreException {
                                OnceDonner generated = new OnceDonner( )
                                    {
                                        protected void doTheDone( )
                                              throws CoreException
                                        {
                                            OnceDonner rebuilt = new OnceDonner( )
                                            {
                                                protected void doTheDone ( )
                                                  throws CoreException
                                                {
                                                    buildDone(cr.getOutFiles());
                                                }
                                            };
                                            project.build( 
                                            IncrementalProjectBuilder.INCREMENTAL_BUILD, rebuilt );
                                            rebuilt.done( );
                                        }
                                    };
                                workspace.run( cr, workspace.getRoot( ), 0, generated );
                                generated.done( );
                            }
                          };
               project.build( IncrementalProjectBuilder.INCREMENTAL_BUILD, built );
               built.done( );
            }
        } catch ( CoreException e ) {
                e.printStackTrace( );
        }
    }
    
    /**
     * Hook called after the final build. It does nothing here and is meant to be overridden.
     */
    protected void buildDone(Collection<IFile> testFiles) {
		
	}

    /** 
     * Collect the selected files. Stores them to be available when run
     * is later called.
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(
     *        org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(
            @SuppressWarnings("unused") IAction action,
            ISelection selection
            )
    {
        try {
            // A null or non-structured selection leaves the stored files unchanged.
            if ( ! ( selection instanceof IStructuredSelection ) ) return;
            doSelection( (IStructuredSelection) selection );
        } catch (ClassCastException cce) {
            doSelection( selection );
        }
    }
    
    /**
     * Process all selected items in a selections.
     * @param selection selected items.
     */
    private void doSelection( IStructuredSelection selection )
    {
        try {
            // The old files are cleared only at the first item, so an empty selection keeps the
            // previous list.
            boolean first = true;
            for (Iterator items = selection.iterator( ); items.hasNext( ); )
            {
                // A non-IFile item ends the loop with a ClassCastException. If it is the first
                // item, the old list stays; otherwise the files read so far are kept.
                IFile file = (IFile) items.next( );
                if ( first ) files.clear( );
                first = false;
                files.add( file );
            }
        } catch (ClassCastException cce) {
            System.err.println( "Items:" + selection.toString( ) );
            cce.printStackTrace( );
        }
    }
    
    /**
     * Reports a selection that is not a structured selection.
     * 
     * @param sel the selection.
     */
    private void doSelection( ISelection sel )
    {
        System.err.println( "something different" + sel.toString( ) );
    }
    
  
    /**
     * Dispose. Forgets the window.
     */
    public void dispose( )
    {
        // Without a window, run uses only the selection delivered through selectionChanged.
        window = null;
    }
    
    /**
     * Store the current workbench window.
     * @param window current workbench window if it exist or 
     *        null otherwise
     */
    public void init(IWorkbenchWindow window)
    {
        // While this is null, checkFiles shows no dialog and run does not fetch the selection
        // itself.
        this.window = window;
    }
    
}
