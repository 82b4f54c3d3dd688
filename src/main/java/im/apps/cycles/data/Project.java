/*
 * Holds one build project's configuration: an id, an integer time, a display name, a notify string
 * and an optional local repository location. It also holds a trunk branch with its remote
 * repository, build script, optional test script and optional deploy specification, plus any
 * number of shadow branches. Trunk and Shadow share the Branch base, so findBranch can return
 * either one with a flag that says which. Testing supplies sample projects. All fields are public
 * and mutable, and objects are kept by reference, not copied.
 */
package im.apps.cycles.data;

import im.common.NonNullByDefault;
import im.common.StringEx;
import im.common.Unique;
import im.common.collections.ListEx;
import im.common.functions.Tuple;
import im.common.git.RepositoryLocation;
import im.common.io.Filename;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Project
{
	/* structors */
	
	public Project( final String id, final int time, final String displayName, final Trunk master, final List<Shadow> shadows, @Nullable final String localRepositoryLocation, final String notify )
	{
		// The constructor stores the given shadows list itself, so later changes the caller makes
		// to that list show through this project.
		this.id = id;
		this.time = time;
		this.displayName = displayName;
		// The parameter named master becomes the trunk.
		this.trunk = master;
		this.shadows = shadows;
		this.localRepositoryLocation = localRepositoryLocation;
		this.notify = notify;
	}
	
	
	/* public statics */
	
	@NonNullByDefault
	public static class Testing
	{
		/**
		 * Gives a random id, time 20, one shadow on branch "jane", no deploy step and no local
		 * location; ProjectList.Tests.testAdd checks these values after a store round trip.
		 */
		public static Project create()
		{
			return new Project( Unique.id(), 20, "Blah", new Trunk( new RemoteRepository( "git://fetch", "git://push" ), "master",
			        "build.sh", "test.sh", null ), ListEx.from( new Shadow( "Jane's branch", "jane" ) ), null,
			        "testing@cycles.example" );
		}
		
		/**
		 * Has no test script, and its shadow list is a new, modifiable empty ArrayList.
		 */
		public static Project cyclestest()
		{
			return new Project( Unique.id(), 12, "Cycles test", new Trunk( new RemoteRepository(
			        "git://github.com/sampleuser/cyclestest.git", "https://github.com/sampleuser/cyclestest.git" ), "master",
			        "build.bat", null, null ), new ArrayList<Shadow>(), null, "testing@cycles.example" );
		}
	}
	
	
	/* public statics */
	
	@NonNullByDefault
	public static class Branch
	{
		/**
		 * Base for Trunk and Shadow, so findBranch can return either type as a Branch.
		 */
		public Branch( final String branch )
		{
			this.branch = branch;
		}
		
		
		/* public data */
		
		public String branch;
	}
	
	
	/**
	 * The main branch, which carries the build settings; shadows have no scripts or repository of
	 * their own.
	 */
	public static class Trunk extends Branch
	{
		public Trunk( final RemoteRepository fromRepository, final String branch, final String buildScript, @Nullable final String testScript, @Nullable final DeploySpecification deploy )
		{
			super( branch );
			this.remoteRepository = fromRepository;
			this.branch = branch;
			this.buildScript = buildScript;
			this.testScript = testScript;
			this.deploy = deploy;
		}
		
		
		/* Object impl */
		
		@Override
		public String toString()
		{
			return StringEx.defaultToString( this );
		}
		
		
		/* public data */
		
		public RemoteRepository remoteRepository;
		public String buildScript;
		/**
		 * May be null, as cyclestest passes it.
		 */
		@Nullable
		public String testScript;
		/**
		 * Null when no deploy specification is given.
		 */
		@Nullable
		public DeploySpecification deploy;
	}
	
	
	/**
	 * Built only through the from factories; the one-argument form leaves the target repository
	 * null.
	 */
	public static class DeploySpecification
	{
		public static DeploySpecification from( final String deployScript )
		{
			return new DeploySpecification( deployScript, null );
		}
		
		
		public static DeploySpecification from( final String deployScript, final RemoteRepository targetRepository )
		{
			return new DeploySpecification( deployScript, targetRepository );
		}
		
		
		/* structors */
		
		private DeploySpecification( final String deployScript, @Nullable final RemoteRepository remoteRepository )
		{
			this.deployScript = deployScript;
			this.remoteRepository = remoteRepository;
		}
		
		
		/* public data */
		
		public String deployScript;
		
		// the repository to push the build to, if set
		@Nullable
		public RemoteRepository remoteRepository;
	}
	
	
	public static class RemoteRepository
	{
		/**
		 * Uses the remote directory's URL string for both fetch and push, and the local
		 * directory's full path as localDir.
		 */
		public static RemoteRepository from( final Filename remoteDirectory, final Filename localDirectory )
		{
			return new RemoteRepository( remoteDirectory.asUrlString(), remoteDirectory.asUrlString(), localDirectory
			        .fullPath() );
		}
		
		
		/* structors */
		
		public RemoteRepository( final String fetchUrl, final String pushUrl )
		{
			// Leaves localDir null.
			this( fetchUrl, pushUrl, null );
		}
		
		
		public RemoteRepository( final String fetchUrl, final String pushUrl, @Nullable final String localDir )
		{
			this.fetchUrl = fetchUrl;
			this.pushUrl = pushUrl;
			this.localDir = localDir;
		}
		
		
		/* public data */
		
		public String fetchUrl;
		public String pushUrl;
		@Nullable
		public String localDir;
	}
	
	
	public static class Shadow extends Branch
	{
		public Shadow( final String displayName, final String branch )
		{
			super( branch );
			
			this.displayName = displayName;
			this.branch = branch;
		}
		
		
		/* Object impl */
		
		@Override
		public String toString()
		{
			return StringEx.defaultToString( this );
		}
		
		
		/* public data */
		
		public String displayName;
	}
	
	
	/* public methods */
	
	@Nullable
	public Tuple<Branch, Boolean> findBranch( final String branchName )
	{
		// The trunk is checked first, so it wins over a shadow with the same branch name, and only
		// the trunk gets true. With trunk "master" and one shadow "jane", "jane" gives (shadow,
		// false) and "fred" gives null.
		if ( branchName.equals( this.trunk.branch ) )
		{
			return Tuple.from( this.trunk, true );
		}
		
		// Shadows are scanned in list order, so the first of any duplicates wins.
		for ( Shadow shadow : this.shadows )
		{
			if ( branchName.equals( shadow.branch ) )
			{
				return Tuple.from( shadow, false );
			}
		}
		
		return null;
	}
	
	
	public RepositoryLocation remoteRepositoryLocation()
	{
		// Only the trunk's URLs are used, since Shadow holds no repository.
		return RepositoryLocation.github( this.trunk.remoteRepository.fetchUrl, this.trunk.remoteRepository.pushUrl );
	}
	
	
	/* Object impl */
	
	@Override
	public String toString()
	{
		// For example, "Blah (<id>)".
		return this.displayName + " (" + this.id + ")";
	}
	
	
	/* public data */
	
	public String id;
	/**
	 * ProjectList's constructor passes this to GlobalTime.movePast for each loaded project.
	 */
	public int time;
	public String displayName;
	public Trunk trunk;
	public List<Shadow> shadows;
	@Nullable
	public String localRepositoryLocation;
	public String notify;
}
