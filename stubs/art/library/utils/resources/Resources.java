// Stand-in for the art.library flat Swing toolkit, which no registry serves: only the members that
// the viewer calls.
package art.library.utils.resources;

import java.net.URL;

public class Resources
{
    /**
     * The URL of the resource at that path on the classpath, or null where none is.
     */
    public static URL getResourceURL(String path)
    {
        return Resources.class.getClassLoader().getResource(path);
    }
}
