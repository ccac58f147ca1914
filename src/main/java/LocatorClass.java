/*
 * Finds the directory that holds the program's class file or jar, so that help files and images
 * can be located beside it. The class resource URL is decoded, stripped of a file: prefix and of
 * any path inside a jar, then cut after its last separator.
 */
import java.net.URL;
import java.net.URLDecoder;

public class LocatorClass
{
	public String pathString;
	public LocatorClass()
	{
	try{

	    URL loc = this.getClass().getResource("Origen_V1_0.class");
	    // A plus sign in the path is a plus, not an encoded space
	    pathString = URLDecoder.decode(loc.getPath().replace("+", "%2B"), "UTF-8");

	    if (pathString.startsWith("file:"))
		pathString = pathString.substring("file:".length());
	    int jarIndex = pathString.indexOf(".jar!");
	    if (jarIndex > -1)
		pathString = pathString.substring(0, jarIndex+".jar".length());
	    String sep = System.getProperty("file.separator");
	    int pathSepIndex = pathString.lastIndexOf( sep );
	    if (pathSepIndex==-1)
		pathSepIndex = pathString.lastIndexOf( "/" );
	    if (pathSepIndex > -1)
		pathString = pathString.substring(0, pathSepIndex+sep.length());
	}
	catch (Exception uee)
	{}
	}
}
