/*
 * Keeps the set of projects in one DataStore and the latest build status of each branch in a
 * second DataStore. Opening reads every stored project, passes its time to the shared GlobalTime
 * and publishes it on a replay subject, so later subscribers to updatedProjects still see it.
 * markDirty* push notifications to a plain subject, whose subscribers run on the thread pool.
 * setBranchStatus works out the next build number, stores the record and publishes it, and
 * statusFor filters that stream. Testing and Tests build lists on temporary-directory or in-memory
 * stores.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Predicate;
import im.common.collections.LinqList;
import im.common.collections.ListEx;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.rx.Observable;
import im.common.rx.ReplaySubject;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class ProjectList
{
	public static class Testing
	{
		public static ProjectList create()
		{
			// Each call gets a fresh GlobalTime.
			final GlobalTime time = GlobalTime.create();
			
			return create( time );
		}
		
		
		public static ProjectList create( final GlobalTime time )
		{
			// The project file is written before the store is opened, because the constructor
			// reads every project at that point.
			final TemporaryDirectory dir = TemporaryDirectory.create();
			
			// write 1 project into the temporary project location
			dir
			        .write(
			                "1001.project",
			                "{\n"
			                        + "    \"id\": \"1001\",\n"
			                        + "    \"time\": \"21\",\n"
			                        + "    \"displayName\": \"Cycles Test\",\n"
			                        + "\n"
			                        + "    \"trunk\": {\n"
			                        + "        \"remoteRepository\": {\r\n"
			                        + "            fetchUrl: \"git://github.com/sampleuser/cyclestest.git\",\n"
			                        + "            pushUrl: \"https://github.com/sampleuser/cyclestest.git\"\n"
			                        + "        },\n"
			                        + "        \"branch\": \"master\",\n"
			                        + "        \"buildScript\": \"build.bat\",\n"
			                        + "        \"testScript\": \"test.bat\"\n"
			                        + "    },\n"
			                        + "    shadows: [{\n"
			                        + "        \"displayName\": \"Cycles Test - shadow fred\",\n"
			                        + "        \"branch\": \"fred\"\n"
			                        + "    }]\n" + "}" );
			
			// testTestObject relies on this store finding the file written above.
			final DataStore projectStore = DataStoreInDirectory.inTemp( dir, "project" );
			
			// The status store starts empty and in memory.
			return new ProjectList( projectStore, DataStoreInMemory.create(), time );
		}
		
		
		/**
		 * Both stores start empty, so the constructor publishes nothing and leaves the time
		 * unchanged.
		 */
		public static ProjectList createEmpty( final GlobalTime time )
		{
			final DataStore store = DataStoreInMemoryJson.create();
			final DataStore buildStatusStore = DataStoreInMemoryJson.create();
			
			return new ProjectList( store, buildStatusStore, time );
		}
	}
	
	
	/* public static */
	
	public static class Tests extends TestBase
	{
		@Test
		public void testAdd()
		{
			final DataStore store = DataStoreInMemory.create();
			final DataStore buildStatusStore = DataStoreInMemory.create();
			
			// The second list opened on the same stores must read back what this one added, as if
			// the database were reopened.
			final ProjectList other = ProjectList.open( GlobalTime.create(), store, buildStatusStore );
			
			// 'save' a project to the db
			other.add( Project.Testing.create() );
			
			// reopen database
			final ProjectList list = ProjectList.open( GlobalTime.create(), store, buildStatusStore );
			
			final List<Project> projects = list.getAllProjects().toList();
			assertEquals( 1, projects.size() );
			
			// check project
			final Project project = projects.get( 0 );
			// The id is random, so only its presence is checked.
			assertTrue( project.id.length() > 0 );
			assertEquals( "Blah", project.displayName );
			assertEquals( "git://fetch", project.trunk.remoteRepository.fetchUrl );
			assertEquals( "git://push", project.trunk.remoteRepository.pushUrl );
			assertEquals( "master", project.trunk.branch );
			assertEquals( "build.sh", project.trunk.buildScript );
			assertEquals( "test.sh", project.trunk.testScript );
			assertEquals( 1, project.shadows.size() );
			
			// check shadow
			final Project.Shadow shadow = project.shadows.get( 0 );
			assertEquals( "jane", shadow.branch );
			assertEquals( "Jane's branch", shadow.displayName );
		}
		
		
		// for convenience testing
		@Ignore( "for convenience" )
		@Test
		public void testAddLocal()
		{
			final DataStore store = DataStoreInDirectory.in( Filename.from( "D:\\Temp\\cycles\\data\\project" ), "project" );
			final DataStore buildStatusStore = DataStoreInMemory.create();
			
			final ProjectList list = ProjectList.open( GlobalTime.create(), store, buildStatusStore );
			
			// 'save' a project to the db
			list.add( new Project( "cyclestest", 42, "Cycles Test", new Project.Trunk( new Project.RemoteRepository(
			        "https://github.com/sampleorg/cyclestest.git", "git@github.com:sampleorg/cyclestest.git" ), "master",
			        "build.bat", "build.sh", null ), ListEx.<Project.Shadow> empty(), null, "testing@cycles.example" ) );
		}
		
		
		@Test
		public void testTestObject()
		{
			final ProjectList list = ProjectList.Testing.create();
			
			// check project
			final List<Project> projects = list.getAllProjects().toList();
			assertEquals( 1, projects.size() );
			
			// check project
			final Project project = projects.get( 0 );
			assertEquals( "1001", project.id );
			assertEquals( "Cycles Test", project.displayName );
			assertEquals( "git://github.com/sampleuser/cyclestest.git", project.trunk.remoteRepository.fetchUrl );
			assertEquals( "https://github.com/sampleuser/cyclestest.git", project.trunk.remoteRepository.pushUrl );
			assertEquals( "master", project.trunk.branch );
			assertEquals( "build.bat", project.trunk.buildScript );
			assertEquals( "test.bat", project.trunk.testScript );
			assertEquals( 1, project.shadows.size() );
			
			// check shadow
			final Project.Shadow shadow = project.shadows.get( 0 );
			assertEquals( "Cycles Test - shadow fred", shadow.displayName );
			assertEquals( "fred", shadow.branch );
		}
	}
	
	
	/* public methods */
	
	public static ProjectList open( final GlobalTime time, final DataStore store, final DataStore buildStatusStore )
	{
		return new ProjectList( store, buildStatusStore, time );
	}
	
	
	public static ProjectList open( final GlobalTime time, final Filename path, final Filename statusPath )
	{
		// The "project" and "status" arguments keep the two kinds of record apart.
		final DataStore store = DataStoreInDirectory.in( path, "project" );
		final DataStore buildStatusStore = DataStoreInDirectory.in( statusPath, "status" );
		
		return open( time, store, buildStatusStore );
	}
	
	
	/* methods */
	
	private ProjectList( final DataStore projectStore, final DataStore projectStatusStore, final GlobalTime time )
	{
		this._projectDataStore = projectStore;
		this._statusDataStore = projectStatusStore;
		this._time = time;
		
		// get most recent time from projects
		final Actions.Action1<Project> adjustTime = new Actions.Action1<Project>()
		{
			@Override
			public void run( final Project project )
			{
				ProjectList.this._time.movePast( project.time );
			}
		};
		
		// Each stored project is read once here. Its time goes to movePast, and the project is
		// published to _projectSubject. That field already exists here because field initializers
		// run before the constructor body.
		this._projectDataStore.valuesAs( Project.class ).touch( adjustTime ).each( new Actions.Action1<Project>()
		{
			@Override
			public void run( final Project project )
			{
				ProjectList.this._time.movePast( project.time );
				ProjectList.this._projectSubject.onNext( project );
			}
		} );
	}
	
	
	public void add( final Project project )
	{
		// The project is stored under its id and then published; unlike loading, adding does not
		// move the time.
		this._projectDataStore.set( project.id, project );
		this._projectSubject.onNext( project );
	}
	
	
	public Observable<ProjectDirtyNotification> dirtyProjects()
	{
		// Subscribers run on pool threads, not on the thread that called markDirty*; unlike the
		// two ReplaySubject fields, this one is a plain Subject.
		return this._dirtyProjects.observeOn( Scheduler.threadPool );
	}
	
	
	public LinqList<Project> getAllProjects()
	{
		// Reads the store again on every call instead of using the subject.
		return this._projectDataStore.valuesAs( Project.class ).load();
	}
	
	
	@Nullable
	public ProjectBranchStatus getBranchStatus( final Project project, final String branchName )
	{
		// Project 1001, branch "master" gives key "1001.master", the same format setBranchStatus
		// writes.
		final String key = project.id + "." + branchName;
		
		return this._statusDataStore.find( key, ProjectBranchStatus.class );
	}
	
	
	public void markDirty( final String projectId, final String branch )
	{
		Log.info( "Marking as dirty: " + projectId + ":" + branch );
		
		// Any branch that is not the trunk's goes the shadow route, even if no shadow has that
		// name; both routes use the ref "latest".
		final Project project = this._projectDataStore.get( projectId, Project.class );
		
		if ( branch.equals( project.trunk.branch ) )
		{
			this.markDirtyTrunk( project, "latest" );
		}
		else
		{
			this.markDirtyShadow( project, branch, "latest" );
		}
	}
	
	
	public void markDirtyShadow( final Project project, final String shadowName, final String gitRef )
	{
		Log.info( "Marking project " + project + " shadow " + shadowName + " dirty with " + gitRef );
		
		this._dirtyProjects.onNext( ProjectDirtyNotification.shadow( project, shadowName, gitRef ) );
	}
	
	
	public void markDirtyTrunk( final Project project, final String gitRef )
	{
		Log.info( "Marking project " + project + " trunk dirty with " + gitRef );
		this._dirtyProjects.onNext( ProjectDirtyNotification.trunk( project, gitRef ) );
	}
	
	
	public int setBranchStatus( final Project project, final String branch, final String commitRef,
	        final ProjectBranchStatus.Status status )
	{
		// look up last status
		final String key = project.id + "." + branch;
		
		// Null when this branch has no status yet.
		final ProjectBranchStatus oldStatus = this._statusDataStore.find( key, ProjectBranchStatus.class );
		
		// Worked cases: no old record and Succeeded gives 2, no old record and Failed gives 1. Old
		// 5 and Succeeded gives 6, old 5 and Failed stays 5, and a stored 0 is raised to 1 first.
		int nextBuildNumber = 1;
		
		// get next build #
		if ( oldStatus != null )
		{
			// get last build #
			nextBuildNumber = oldStatus.buildNumber;
			
			// build numbers start at 1
			if ( nextBuildNumber < 1 )
			{
				nextBuildNumber = 1;
			}
		}
		
		if ( status.equals( ProjectBranchStatus.Status.Succeeded ) )
		{
			// update next build # if build was successful
			nextBuildNumber += 1;
		}
		// else build was unsuccessful so don't bump rev #
		
		// store status for project branch
		final ProjectBranchStatus newRecord = new ProjectBranchStatus( project.id, branch, commitRef, status, Clock
		        .now(), nextBuildNumber );
		
		// Written under the key that was just read, so the next call starts from this record's
		// number.
		this._statusDataStore.set( key, newRecord );
		
		// Published only after storing, so a subscriber that reads the store sees the new record.
		this._statusSubject.onNext( newRecord );
		
		return nextBuildNumber;
	}
	
	
	public Observable<ProjectBranchStatus> statusFor( final Project project, final String branch )
	{
		// Because the subject replays, a new subscriber also gets earlier records from this
		// instance; records stored before it was opened are never published.
		return this._statusSubject.where( new Predicate<ProjectBranchStatus>()
		{
			@Override
			public boolean apply( final ProjectBranchStatus input )
			{
				// Matched by project id, so a different Project object with the same id also
				// matches.
				return input.projectId.equals( project.id ) && input.branch.equals( branch );
			}
		} );
	}
	
	
	public GlobalTime time()
	{
		// The same GlobalTime that the constructor advanced and that the caller passed in.
		return this._time;
	}
	
	
	public Observable<Project> updatedProjects()
	{
		// The replay subject itself, so subscribers receive every project loaded or added so far.
		return this._projectSubject;
	}
	
	
	// members //
	
	private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create();
	private final DataStore _projectDataStore;
	private final ReplaySubject<Project> _projectSubject = ReplaySubject.create();
	private final DataStore _statusDataStore;
	private final ReplaySubject<ProjectBranchStatus> _statusSubject = ReplaySubject.create();
	private final GlobalTime _time;
}
