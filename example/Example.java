/*
 * Fetches the URL given as the first command-line argument and prints the status code, message and
 * body; a second argument makes it POST that text instead.
 */
import org.bitbucket.galriria.http.client.HttpClient;
import org.bitbucket.galriria.http.client.HttpResponse;
import org.bitbucket.galriria.url.URL;

public final class Example {
    public static void main(String[] args) throws Exception {
        HttpClient client = new HttpClient();
        // POST takes a parsed URL object, which fails right away with MalformedURLException on a
        // bad string, while GET is given the raw string.
        HttpResponse response = args.length > 1
                ? client.post(new URL(args[0]), args[1])
                : client.get(args[0]);
        System.out.println(response.statusCode() + " " + response.responseMessage());
        System.out.println(response.body());
    }
}
