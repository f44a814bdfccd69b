/*
 * Connects the Eclipse workbench to a remote file server over HTTP. It signs the user in, builds a
 * tree of remote folders and files from a JSON listing, and copies files between the workspace and
 * the server. One shared instance holds the HTTP client, the credentials, the cached Root and an
 * overwrite-all flag; the client exists only after a sign-in attempt and logout discards it. Each
 * request runs on its own CancelWebCall thread, and runRequest polls that thread so a progress
 * monitor can cancel it. Long operations go through runProcess, which runs them in the workbench
 * progress service. Callers start a batch with pullInitialize or pushInitialize, then call pull or
 * push once per file pair.
 */
package com.fenvetra.eclipse.monline.filemodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.monline.MOnlinePlugin;
import com.fenvetra.eclipse.monline.ui.LoginDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared session model reached through getInstance; the private constructor keeps other
 * code from creating a second one, so all callers see the same client, credentials and cached
 * tree.
 */
public class RemoteFilesModel
{
    public static final String MOnlineTitle = "Wolfram Cloud"; //$NON-NLS-1$

    public static final String ErrorReason = "A problem was found connecting to the server\n"; //$NON-NLS-1$
    public static final String ErrorText1 = "The following error was found connection to the server.\n"; //$NON-NLS-1$
    public static final String IllegalStateText = "An illegal state was found\n"; //$NON-NLS-1$

    public static final String LoginErrorText = "An error was found signing in.\nCheck the server URL, the Wolfram ID and the password."; //$NON-NLS-1$

    public static final String SSLErrorText =
        "\nIf this does not help, you could try setting 'trust all SSL Peers'."; //$NON-NLS-1$

    public static final String RedirectErrorMessage = "Redirect problem."; //$NON-NLS-1$

    public static final String OAUTHBADPASSWORDTEXT = "Password or Wolfram ID entered was not correct."; //$NON-NLS-1$

    public static final String OAUTHNOREDIRECT = "Expected redirect was not found."; //$NON-NLS-1$

    /**
     * Form field names posted by ClassicLoginOperation to the security check URL.
     */
    private static String USERNAME_FORM = "j_username"; //$NON-NLS-1$
    private static String PASSWORD_FORM = "j_password"; //$NON-NLS-1$

    /**
     * Form field names posted by OAuthLoginOperation to the login form it was redirected to.
     */
    private static String O_USERNAME_FORM = "username"; //$NON-NLS-1$
    private static String O_PASSWORD_FORM = "password"; //$NON-NLS-1$

    /**
     * Created on the first call to getInstance and returned by every later call.
     */
    private static RemoteFilesModel fModelCreator = null;

    /**
     * Stays null until the first listener is added, so fireWebIDSet treats null as no listeners.
     */
    List<WebUpdateListener> fListeners = null;

    /**
     * runLogin reloads this from the plugin preferences on every call, and the login dialog may
     * replace it.
     */
    String fUserName;

    /**
     * Holds the password only between the login dialog and the sign-in request;
     * OAuthLoginOperation clears it when it finishes and logout clears it too.
     */
    String fPassword;

    Element fElemArr[] = new Element[0];

    /**
     * Tree from the last successful listing. A non-null value is what makes isConnected report
     * true; logout sets it to null, and so does a failed sign-in in runGetFiles.
     */
    Root fRoot = null;

    /**
     * When true, pull and push overwrite existing files without asking. The "Overwrite All" choice
     * sets it, and pullInitialize and pushInitialize clear it at the start of each batch.
     */
    boolean fDeleteAll;

    /**
     * Shared by every request. Null means no session, which makes runGetFiles, pullInitialize and
     * pushInitialize start a sign-in first.
     */
    DefaultHttpClient fHttpClient;

    /**
     * JSON keys of the listing; getElements and getElement read fileListing, contents, nested,
     * files, path, displayName, name and uuid.
     */
    public static final String fileListingKey = "fileListing"; //$NON-NLS-1$
    public static final String contentsKey = "contents"; //$NON-NLS-1$
    public static final String displayNameKey = "displayName"; //$NON-NLS-1$
    public static final String pathKey = "path"; //$NON-NLS-1$
    public static final String filesKey = "files"; //$NON-NLS-1$
    public static final String nestedKey = "nested"; //$NON-NLS-1$
    public static final String nameKey = "name"; //$NON-NLS-1$
    public static final String uuidKey = "uuid"; //$NON-NLS-1$
    public static final String projectsKey = "projects"; //$NON-NLS-1$
    public static final String dirKey = "dir"; //$NON-NLS-1$
    public static final String userKey = "UserName"; //$NON-NLS-1$
    public static final String nestedDirKey = "nestedDir"; //$NON-NLS-1$

    /**
     * Set by runRequest when the latest request failed with an unverified SSL peer, and reset at
     * the start of every request. runLogin reads it to add a hint to its error dialog.
     */
    private boolean fSSLPeerExceptionFound;

    public String getUserName()
    {
        return fUserName;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static RemoteFilesModel getInstance()
    {
        if (fModelCreator == null)
        {
            fModelCreator = new RemoteFilesModel();
        }
        return fModelCreator;
    }

    private RemoteFilesModel()
    {
        fPassword = null;
        fDeleteAll = false;
    }

    /**
     * Reports true only once a listing has been stored in fRoot; a signed-in client whose listing
     * failed still counts as not connected.
     */
    public boolean isConnected()
    {
        if (fRoot != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Fetches the listing when none is cached or when forceRefresh is set, then returns fRoot. The
     * result can still be null if sign-in or the listing fails.
     */
    public Root getRoot(boolean forceRefresh)
    {
        if ((fRoot == null) || (forceRefresh == true))
        {
            refresh();
        }
        return fRoot;
    }

    public void refresh()
    {
        runGetFiles();
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public void addWebUpdateListener(WebUpdateListener listener)
    {
        if (fListeners == null)
        {
            fListeners = new ArrayList<WebUpdateListener>();
        }
        fListeners.add(listener);
    }

    /**
     * Notifies each registered listener in insertion order; logout passes null to signal that
     * nobody is signed in.
     */
    void fireWebIDSet(String name)
    {
        if (fListeners != null)
        {
            List<WebUpdateListener> webUpdateListeners = fListeners;
            for (int i = 0; i < webUpdateListeners.size(); i++)
            {
                webUpdateListeners.get(i).userIDUpdated(name);
            }
        }
    }

    /**
     * Clears the credentials and the cached tree, notifies listeners, then shuts down the
     * connection manager so pooled connections close. The next operation that needs the client
     * goes through runLogin again.
     */
    public void logout()
    {
        fUserName = null;
        fPassword = null;
        fRoot = null;
        fireWebIDSet(null);
        if (fHttpClient != null)
        {
            fHttpClient.getConnectionManager().shutdown();
            fHttpClient = null;
        }
    }

    /**
     * Returns null and logs an error when the workbench has no active window, for example when
     * this is called off the UI thread.
     */
    public Shell getShell()
    {
        IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (wind == null)
        {
            MEETPlugin.log(IStatus.ERROR, "No active window", null); //$NON-NLS-1$
            return null;
        }
        return wind.getShell();
    }

    /**
     * Shows a LoginDialog prefilled with the current ID. Returns false when no window is active or
     * the dialog is not confirmed with OK; otherwise it stores the entered ID and password in the
     * fields.
     */
    boolean getLoginDetails()
    {
        IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (wind == null)
        {
            MEETPlugin.log(IStatus.ERROR, "No active window", null); //$NON-NLS-1$
            return false;
        }
        LoginDialog login = new LoginDialog(wind.getShell(), fUserName);
        if (login.open() != Window.OK)
        {
            return false;
        }
        String newName = login.getUserName();
        // The ID is written to the preferences only when no ID was known before and the new one is
        // non-empty; a change from one non-empty ID to another updates only fUserName.
        if (((fUserName == null) || (fUserName.length() == 0)) && (newName != null) && (newName.length() != 0))
        {
            MOnlinePlugin.setMOnlineUsername(newName);
        }
        fUserName = newName;
        fPassword = login.getPassword();
        return true;
    }

    /**
     * Builds a client that shares base's connection manager and parameters. It registers an https
     * scheme on port 443 whose TLS context uses a trust manager with empty checks and a hostname
     * verifier that accepts any name. Returns null if any step throws.
     */
    DefaultHttpClient wrapClient(HttpClient base)
    {
        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
            X509TrustManager trustManager = new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return null;
                }
            };
            sslContext.init(null, new TrustManager[] {trustManager}, null);
            SSLSocketFactory socketFactory = new SSLSocketFactory(sslContext);
            socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            // The scheme is registered on base's own registry, so the manager shared by base and
            // the returned client both use the new https scheme.
            ClientConnectionManager connectionManager = base.getConnectionManager();
            SchemeRegistry schemeRegistry = connectionManager.getSchemeRegistry();
            schemeRegistry.register(new Scheme("https", socketFactory, 443)); //$NON-NLS-1$
            return new DefaultHttpClient(connectionManager, base.getParams());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The return value is inverted: true means no sign-in took place (dialog cancelled, request
     * failed, or credentials already present), and false means sign-in succeeded. When a stored ID
     * and a password are both present, no dialog is shown, performLogin stays false, and the
     * method returns true without signing in.
     */
    boolean runLogin()
    {
        fUserName = MOnlinePlugin.getMOnlineUsername();
        boolean performLogin = false;
        if ((fUserName == null) || (fUserName.length() == 0) || (fPassword == null))
        {
            performLogin = getLoginDetails();
        }
        if (performLogin)
        {
            // Each sign-in creates a fresh thread-safe connection manager and client, so cookies
            // from an earlier session are not carried over.
            ClientConnectionManager cmanager = new ThreadSafeClientConnManager();
            fHttpClient = new DefaultHttpClient(cmanager);
            if (MOnlinePlugin.getVerifySSLPeers() == false)
            {
                fHttpClient = wrapClient(fHttpClient);
            }
            // Automatic redirects are turned off so the login operations can read each Location
            // header themselves. The setting stays on this client for every later request.
            fHttpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false); //$NON-NLS-1$

            HTTPRunnable op;
            if (MOnlinePlugin.getUseOAuth())
            {
                op = new OAuthLoginOperation();
            }
            else
            {
                op = new ClassicLoginOperation();
            }

            // runProcess blocks until the operation ends, so the error state read next is final.
            runProcess(op);
            String message = op.getErrorMessage();
            if (op.getError())
            {
                // On failure, logout shuts down the new client so the next call prompts again. The
                // dialog uses the SSL hint first, then the operation's own message, then the
                // generic login text.
                logout();
                if (fSSLPeerExceptionFound)
                {
                    MEETDialogs.errorDialog(MOnlineTitle, LoginErrorText + SSLErrorText);
                    MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, LoginErrorText + SSLErrorText));
                }
                else
                {
                    if (message != null)
                    {
                        MEETDialogs.errorDialog(MOnlineTitle, ErrorText1 + message);
                        MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, ErrorText1 + message));
                    }
                    else
                    {
                        MEETDialogs.errorDialog(MOnlineTitle, LoginErrorText);
                        MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, LoginErrorText));
                    }
                }
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Signs in first when there is no client, and drops the cached tree if sign-in does not
     * happen. Otherwise the listing is fetched in the progress service. CancelGetFilesOperation
     * replaces fRoot only on success, so a failed refresh keeps the previous tree.
     */
    void runGetFiles()
    {
        if (fHttpClient == null)
        {
            if (runLogin())
            {
                fRoot = null;
                return;
            }
        }
        CancelGetFilesOperation op = new CancelGetFilesOperation();
        runProcess(op);
    }

    void illegalStateHandle(IllegalStateException e)
    {
        MEETDialogs.errorDialog(MOnlineTitle, IllegalStateText + e.getLocalizedMessage());
    }

    /**
     * Only status 200 counts as success. Any other code, including 3xx redirects, is logged with
     * its reason phrase and yields false. A null response, which comes from a transport failure or
     * a cancel, yields false without logging.
     */
    boolean testResponse(HttpResponse response)
    {
        if (response == null)
        {
            return false;
        }
        int code = response.getStatusLine().getStatusCode();
        if (code == HttpStatus.SC_OK)
        {
            return true;
        }
        String reason = response.getStatusLine().getReasonPhrase();
        MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR,
            MOnlineTitle + " integration error: " + ErrorReason + " " + reason)); //$NON-NLS-1$ //$NON-NLS-2$
        return false;
    }

    /**
     * Each entry of the fileListing array has a contents object that becomes one top-level element
     * via getElement. The element's array position is stored with setIndex, so a listing of two
     * entries gives elements with indexes 0 and 1. A missing key makes org.json throw
     * JSONException.
     */
    Element[] getElements(JSONObject jObj) throws JSONException
    {
        JSONArray listingArray = jObj.getJSONArray(fileListingKey);
        int len = listingArray.length();
        Element elements[] = new Element[len];
        for (int i = 0; i < len; i++)
        {
            JSONObject listingElem = listingArray.getJSONObject(i);
            JSONObject contents = listingElem.getJSONObject(contentsKey);
            elements[i] = getElement(contents, ""); //$NON-NLS-1$
            elements[i].setIndex(i);
        }
        return elements;
    }

    /**
     * Recursively turns one JSON container into a Folder. Nested containers are converted first
     * and files after, so subfolders precede files among the children. A file's path is the
     * container path, a slash and the file name: path "/a" with name "b.nb" gives "/a/b.nb".
     * Folder display names get a trailing slash, and UUIDs are set only where a uuid key is
     * present.
     */
    Container getElement(JSONObject container, String displayRoot) throws JSONException
    {
        List<Element> elems = new ArrayList<Element>();
        JSONArray nested = container.getJSONArray(nestedKey);
        int len = nested.length();
        String displayPath = null;
        for (int i = 0; i < len; i++)
        {
            JSONObject subObj = nested.getJSONObject(i);
            Container subContainer = getElement(subObj, displayPath);
            elems.add(subContainer);
            if (subObj.has(uuidKey))
            {
                subContainer.setUUID(subObj.getString(uuidKey));
            }
        }
        JSONArray files = container.getJSONArray(filesKey);
        len = files.length();
        String path = container.getString(pathKey);
        String displayName = container.getString(displayNameKey);
        displayPath = displayRoot + "/" + displayName; //$NON-NLS-1$
        for (int i = 0; i < len; i++)
        {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString(nameKey);
            File fileElem = new File(path + "/" + name, name); //$NON-NLS-1$
            if (file.has(uuidKey) == true)
            {
                fileElem.setUUID(file.getString(uuidKey));
            }
            elems.add(fileElem);
        }
        Element[] elemArray = elems.toArray(new Element[elems.size()]);
        Folder folder = new Folder(path, displayName + "/", elemArray); //$NON-NLS-1$
        return folder;
    }

    /**
     * Reads the stream to its end in chunks of up to 1024 bytes and joins them. The read that
     * returns -1 skips the append and ends the loop.
     */
    String getString(InputStream stm) throws IOException
    {
        StringBuffer strRes = new StringBuffer();
        byte[] buff = new byte[1024];
        int num;
        do
        {
            num = stm.read(buff);
            if (num == -1)
            {
                continue;
            }
            String tmp = new String(buff, 0, num);
            strRes.append(tmp);
        }
        while (num >= 0);
        return strRes.toString();
    }

    /**
     * Builds the URL with getURLProper and sends a GET through runRequest, which accepts only
     * status 200. Returns the body as a string, or null when the URL cannot be built, the request
     * fails or is cancelled, there is no entity, or an IOException is logged.
     */
    String getText(String urlPath, String[][] query, IProgressMonitor monitor)
    {
        String uri = MOnlinePlugin.getURLProper(urlPath, query);
        if (uri == null)
        {
            return null;
        }
        try
        {
            HttpGet call = new HttpGet(uri);
            HttpResponse response = runRequest(call, monitor);
            if (response == null)
            {
                return null;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null)
            {
                return null;
            }
            return EntityUtils.toString(entity);
        }
        catch (IOException e)
        {
            MEETPlugin.log(e);
        }
        return null;
    }

    /**
     * Prepares a pull batch. With no client it signs in and stops there if sign-in does not
     * happen; with a client it refreshes the listing. It then clears the overwrite-all flag so the
     * first existing file asks again.
     */
    void pullInitialize()
    {
        if (fHttpClient == null)
        {
            if (runLogin())
            {
                return;
            }
        }
        else
        {
            runGetFiles();
        }
        fDeleteAll = false;
    }

    /**
     * Copies one remote file into the workspace. When the local file exists and overwrite-all is
     * off, the user picks Overwrite, Skip, Overwrite All or Cancel. Cancel marks the result so the
     * caller can stop the batch, and a result with no flags means the file was copied or skipped.
     */
    WebResult pull(FileCopyPair pair, IProgressMonitor monitor)
    {
        IFile lFile = pair.getLocalFile();
        WebResult result = new WebResult();
        String contents = null;
        if (lFile.exists())
        {
            if (fDeleteAll == false)
            {
                String text = "Local file " + lFile.getFullPath().toString() + " already exists."; //$NON-NLS-1$ //$NON-NLS-2$
                String res =
                    MEETDialogs
                        .multiOptionDialog(
                            MOnlineTitle + " Pull from Server", text, "Cancel", new String[] { "Overwrite", "Skip", "Overwrite All", "Cancel" }); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$ //$NON-NLS-5$
                if (res == "Cancel") //$NON-NLS-1$
                {
                    result.setCancel(true);
                    return result;
                }
                if (res == "Skip") //$NON-NLS-1$
                {
                    return result;
                }
                if (res == "Overwrite All") //$NON-NLS-1$
                {
                    fDeleteAll = true;
                }
            }
            // Remote contents are fetched before the local file is deleted, so a failed fetch
            // leaves the existing file untouched and reports an error.
            contents = fetchFileContents(pair, monitor);
            if (contents == null)
            {
                result.setError(true);
                return result;
            }
            try
            {
                lFile.delete(true, null);
            }
            catch (CoreException e)
            {
                MEETPlugin.log(e);
            }
        }
        // Reuses the text already fetched for an existing file; for a new file the fetch happens
        // here.
        String text = (contents != null) ? contents : fetchFileContents(pair, monitor);

        createLocalFile(lFile, text);

        MEETPlugin.log(IStatus.INFO, "Successfully pulled File: " + lFile.toString(), //$NON-NLS-1$
            null);
        return result;
    }

    /**
     * Body and headers of one GET. When a header name repeats, the later value replaces the
     * earlier one in the map.
     */
    public static class Response
    {
        public String body;
        public Map<String, String> headers;
    }

    /**
     * Follows the same null rules as getText, and also collects every response header into the
     * returned Response.
     */
    public Response fetchResourceContentsWithHeaders(String path, String[][] query, IProgressMonitor monitor)
    {
        String uri = MOnlinePlugin.getURLProper(path, query);
        if (uri == null)
        {
            return null;
        }
        try
        {
            HttpGet call = new HttpGet(uri);
            HttpResponse response = runRequest(call, monitor);
            if (response == null)
            {
                return null;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null)
            {
                return null;
            }
            Map<String, String> headers = new HashMap<String, String>();
            Header[] allHeaders = response.getAllHeaders();
            for (int i = 0; i < allHeaders.length; i++)
            {
                Header currHeader = allHeaders[i];
                headers.put(currHeader.getName(), currHeader.getValue());
            }
            Response resource = new Response();
            resource.body = EntityUtils.toString(entity);
            resource.headers = headers;
            return resource;
        }
        catch (IOException e)
        {
            MEETPlugin.log(e);
        }
        return null;
    }

    /**
     * Matches getText except after a logged IOException, where it returns an empty string rather
     * than null; other failures still return null.
     */
    public String fetchResourceContents(String path, String[][] query, IProgressMonitor monitor)
    {
        String uri = MOnlinePlugin.getURLProper(path, query);
        if (uri == null)
        {
            return null;
        }
        try
        {
            HttpGet call = new HttpGet(uri);
            HttpResponse response = runRequest(call, monitor);
            if (response == null)
            {
                return null;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null)
            {
                return null;
            }
            return EntityUtils.toString(entity);
        }
        catch (IOException e)
        {
            MEETPlugin.log(e);
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Appends the remote file path to a fixed service path: remote "/a/b.nb" gives
     * "/../cloud-storage/json/file/path/a/b.nb", which getURLProper then resolves against the
     * server URL.
     */
    public String fetchFileContents(FileCopyPair pair, IProgressMonitor monitor)
    {
        String urlPath = "/../cloud-storage/json/file/path";
        String filePath = pair.getRemoteFile().getPath();
        urlPath = urlPath + filePath;
        String text = getText(urlPath, null, monitor);
        return text;
    }

    /**
     * Encodes the text with the platform default charset and creates the workspace file with force
     * set. A CoreException, such as the file already existing, is logged rather than thrown.
     */
    void createLocalFile(IFile file, String text)
    {
        try
        {
            InputStream stm = new ByteArrayInputStream(text.getBytes());
            file.create(stm, true, null);
        }
        catch (CoreException e)
        {
            MEETPlugin.log(e);
        }
    }

    /**
     * Same preparation as pullInitialize: sign in or refresh the listing, then clear the
     * overwrite-all flag for the new push batch.
     */
    void pushInitialize()
    {
        if (fHttpClient == null)
        {
            if (runLogin())
            {
                return;
            }
        }
        else
        {
            runGetFiles();
        }
        fDeleteAll = false;
    }

    /**
     * Requires fRoot to be non-null. Does nothing when the tree already contains the folder;
     * otherwise it requests the new-directory page with the folder path and areaNameStart=true.
     * The response body is discarded and failures are not reported.
     */
    public void createRemoteFolder(Folder folder, IProgressMonitor monitor)
    {
        if (fRoot.contains(folder))
        {
            return;
        }
        String dirName = folder.getPath();
        String urlQuery[][] = {
            {
                "dir", dirName
            }, {
                "areaNameStart", "true"
            }
        };
        getText("/newDirectory.html", urlQuery, monitor);
    }

    /**
     * Uploads one workspace file. When the cached tree already holds the remote path and
     * overwrite-all is off, the user picks Skip, Overwrite, Overwrite All or Cancel, and these
     * choices act as they do in pull. The file is sent as a multipart POST.
     */
    WebResult push(FileCopyPair pair, IProgressMonitor monitor)
    {
        IFile lFile = pair.getLocalFile();
        File rFile = pair.getRemoteFile();
        WebResult result = new WebResult();
        if (fRoot.contains(rFile))
        {
            if (fDeleteAll == false)
            {
                String text = "Remote file " + rFile.getPath() + " already exists."; //$NON-NLS-1$ //$NON-NLS-2$
                String res =
                    MEETDialogs
                        .multiOptionDialog(
                            MOnlineTitle + " Push to Server", text, "Cancel", new String[] { "Skip", "Overwrite", "Overwrite All", "Cancel" }); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$ //$NON-NLS-5$
                if (res == "Cancel") //$NON-NLS-1$
                {
                    result.setCancel(true);
                    return result;
                }
                if (res == "Skip") //$NON-NLS-1$
                {
                    return result;
                }
                if (res == "Overwrite All") //$NON-NLS-1$
                {
                    fDeleteAll = true;
                }
            }
        }
        String urlStr = "/uploadNotebook.html"; //$NON-NLS-1$
        urlStr = MOnlinePlugin.getURLProper(urlStr, null);
        HttpPost httppost = new HttpPost(urlStr);

        FileBody bin;

        // The upload reads the file from its location on disk, and the multipart filename is the
        // remote path, so the server learns where to store it.
        java.io.File file = new java.io.File(lFile.getLocation().toOSString());
        String name = rFile.getPath();
        bin = new FileBody(file, name, "application/octet-stream", null); //$NON-NLS-1$
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("MOnlinePush", bin); //$NON-NLS-1$
        httppost.setEntity(reqEntity);
        HttpResponse response = runRequest(httppost, monitor);
        if (response == null)
        {
            result.setError(true);
            return result;
        }
        HttpEntity resEntity = response.getEntity();
        try
        {
            // Consuming the entity releases the connection back to the manager; an IOException
            // here marks the result as an error.
            EntityUtils.consume(resEntity);
        }
        catch (IOException e)
        {
            result.setError(true);
        }
        return result;
    }

    /**
     * Uses status testing, so only a 200 response is returned.
     */
    HttpResponse runRequest(HttpRequestBase request, IProgressMonitor monitor)
    {
        return runRequest(request, monitor, true);
    }

    /**
     * Runs the request on a new CancelWebCall thread and checks it every 100 ms. When the thread
     * ends, its response is returned; with testResult, a non-200 response is consumed and null is
     * returned instead. If the monitor is cancelled, the request is aborted, the method waits a
     * second, interrupts the thread and returns null. An interrupt of the calling thread also
     * yields null.
     */
    HttpResponse runRequest(HttpRequestBase request, IProgressMonitor monitor, boolean testResult)
    {
        fSSLPeerExceptionFound = false;
        CancelWebCall call = new CancelWebCall(fHttpClient, request);
        call.start();
        try
        {
            do
            {
                call.join(100);
                if (!call.isAlive())
                {
                    HttpResponse response = call.getResponse();
                    // A null response is how CancelWebCall signals that execute failed, so the SSL
                    // flag is set only in that case.
                    if ((response == null) && call.wasSSLPeerUnverifiedException())
                    {
                        fSSLPeerExceptionFound = true;
                    }
                    if (testResult && !testResponse(response))
                    {
                        if (response != null)
                        {
                            try
                            {
                                // Consuming the unwanted entity frees its connection so later
                                // requests on the same client are not blocked.
                                EntityUtils.consume(response.getEntity());
                            }
                            catch (IOException e)
                            {
                                MEETPlugin.log(e);
                            }
                        }
                        return null;
                    }
                    return response;
                }
                if (monitor.isCanceled())
                {
                    // Aborting first unblocks the thread's pending I/O, and the one-second pause
                    // lets it finish before it is interrupted.
                    call.abort();
                    Thread.sleep(1000);
                    call.interrupt();
                    return null;
                }
            }
            while (true);
        }
        catch (InterruptedException e)
        {
            return null;
        }
    }

    /**
     * Three-step sign-in that follows redirects by hand. It GETs the security check URL and
     * expects a redirect to a login form, POSTs the ID and password there and expects another
     * redirect, then GETs that location and expects session cookies. Progress reports one unit per
     * step, and errors are left in fError and fErrorMessage for runLogin.
     */
    class OAuthLoginOperation implements HTTPRunnable
    {
        boolean fError = false;

        String fErrorMessage = null;

        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
            try
            {
                if (monitor != null)
                {
                    monitor.beginTask("Signing in...", 3); //$NON-NLS-1$
                }
                String url = MOnlinePlugin.getURLProper("/j_spring_oauth_security_check", null); //$NON-NLS-1$
                // Records whether the configured server uses https so the second redirect can be
                // upgraded to match.
                boolean useHTTPs = url.startsWith("https"); //$NON-NLS-1$
                HttpGet getCall = new HttpGet(url);
                HttpResponse response = runRequest(getCall, monitor, false);
                String redirect = checkResponse(response, true);
                if (fError)
                {
                    return;
                }
                if (redirect == null)
                {
                    fError = true;
                    fErrorMessage = OAUTHNOREDIRECT;
                    return;
                }
                if (monitor != null)
                {
                    monitor.worked(1);
                }
                HttpPost postCall = new HttpPost(redirect);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair(O_USERNAME_FORM, fUserName));
                nvps.add(new BasicNameValuePair(O_PASSWORD_FORM, fPassword));
                postCall.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); //$NON-NLS-1$
                response = runRequest(postCall, monitor, false);
                redirect = checkResponse(response, true);
                if (fError)
                {
                    return;
                }
                if (redirect == null)
                {
                    fError = true;
                    fErrorMessage = OAUTHBADPASSWORDTEXT;
                    return;
                }
                if (monitor != null)
                {
                    monitor.worked(1);
                }
                if (!redirect.startsWith("https") && useHTTPs && redirect.startsWith("http")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    redirect = redirect.substring(4);
                    redirect = "https" + redirect; //$NON-NLS-1$
                }
                getCall = new HttpGet(redirect);
                response = runRequest(getCall, monitor, false);
                redirect = checkResponse(response, true);
                if (fError)
                {
                    return;
                }
                // Cookies in the client's store show that sign-in worked. None sets an error with
                // no message, so runLogin falls back to its generic login text.
                List<Cookie> cookies = fHttpClient.getCookieStore().getCookies();
                if (cookies.size() == 0)
                {
                    fError = true;
                    return;
                }
                // checkResponse returns null for a 200, so a final response that is not a redirect
                // is reported as a wrong ID or password.
                if (redirect == null)
                {
                    fError = true;
                    fErrorMessage = OAUTHBADPASSWORDTEXT;
                    return;
                }
                if (monitor != null)
                {
                    monitor.worked(1);
                }
            }
            catch (ClientProtocolException e)
            {
                MEETPlugin.log(e);
            }
            catch (IOException e)
            {
                MEETPlugin.log(e);
            }
            finally
            {
                // The password is cleared whether or not sign-in worked, so a later runLogin has
                // to ask for it again.
                fPassword = null;
            }
        }

        /**
         * With isRedirect set, a 3xx code (300 to 399) returns its Location value, and a 3xx
         * without Location is an error. Any other non-200 code is an error whose message combines
         * the reason phrase and code, for example "Unauthorized\nThe error code was 401.". A 200
         * returns null without an error, and the entity is consumed on both non-error paths.
         */
        public String checkResponse(HttpResponse response, boolean isRedirect) throws IOException
        {
            if (response == null)
            {
                fError = true;
                return null;
            }
            String redirect = null;
            int code = response.getStatusLine().getStatusCode();
            if (isRedirect && (HttpStatus.SC_MULTIPLE_CHOICES <= code) && (code <= 399))
            {
                Header locationHeader = response.getFirstHeader("location"); //$NON-NLS-1$
                if (locationHeader == null)
                {
                    fErrorMessage = RedirectErrorMessage;
                    fError = true;
                    return null;
                }
                redirect = locationHeader.getValue();
            }
            else if (code != HttpStatus.SC_OK)
            {
                fErrorMessage = response.getStatusLine().getReasonPhrase();
                fErrorMessage = fErrorMessage + "\nThe error code was " + code + "."; //$NON-NLS-1$ //$NON-NLS-2$
                fError = true;
                return null;
            }
            HttpEntity entity = response.getEntity();
            EntityUtils.consume(entity);
            return redirect;
        }

        public boolean getError()
        {
            return fError;
        }

        public String getErrorMessage()
        {
            return fErrorMessage;
        }

    }

    /**
     * Single form POST to the security check URL. It accepts 200 or any 3xx without following the
     * redirect, and treats the presence of cookies afterwards as success. A null response sets an
     * error with no message.
     */
    class ClassicLoginOperation implements HTTPRunnable
    {
        boolean fError = false;

        String fErrorMessage = null;

        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
            try
            {
                String url = MOnlinePlugin.getURLProper("/security/j_spring_security_check", null); //$NON-NLS-1$
                HttpPost call = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair(USERNAME_FORM, fUserName));
                nvps.add(new BasicNameValuePair(PASSWORD_FORM, fPassword));
                call.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); //$NON-NLS-1$
                HttpResponse response = runRequest(call, monitor, false);
                if (response == null)
                {
                    fError = true;
                    return;
                }
                int code = response.getStatusLine().getStatusCode();
                // Passes 200 and 300 to 399: a 302 continues, while a 401 fails with its reason
                // phrase and code.
                if ((code != HttpStatus.SC_OK) && ((HttpStatus.SC_MULTIPLE_CHOICES > code) || (code > 399)))
                {
                    fErrorMessage = response.getStatusLine().getReasonPhrase();
                    fErrorMessage = fErrorMessage + "\nThe error code was " + code + "."; //$NON-NLS-1$ //$NON-NLS-2$
                    fError = true;
                    return;
                }
                HttpEntity entity = response.getEntity();
                EntityUtils.consume(entity);

                List<Cookie> cookies = fHttpClient.getCookieStore().getCookies();
                if (cookies.size() == 0)
                {
                    fError = true;
                }
            }
            catch (ClientProtocolException e)
            {
                MEETPlugin.log(e);
            }
            catch (IOException e)
            {
                MEETPlugin.log(e);
            }
        }

        public boolean getError()
        {
            return fError;
        }

        public String getErrorMessage()
        {
            return fErrorMessage;
        }
    }

    /**
     * Fetches the JSON file listing (FileListJSON=true), converts it to elements, and stores a new
     * Root in fRoot. IO and JSON errors are logged and leave the previous tree; an
     * IllegalStateException is shown in a dialog.
     */
    class CancelGetFilesOperation implements IRunnableWithProgress
    {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
            String uri = MOnlinePlugin.getURLProper("/ajax/fileList.jsp", //$NON-NLS-1$
                new String[][] { {
                    "FileListJSON", "true" //$NON-NLS-1$ //$NON-NLS-2$
                } });
            if (uri == null)
            {
                return;
            }
            try
            {
                Element[] fileElements = fetchURLContentAsJSON(monitor, uri);

                String cloudUUIDs = null;
                CloudObjectCollection cloudObjects = null;
                if (cloudUUIDs != null)
                {
                    String[] data = cloudUUIDs.split("\n"); //$NON-NLS-1$
                    CloudObject[] cloudObjs = transformUUIDsToCloudObjects(data);
                    cloudObjects = new CloudObjectCollection("CloudObjects", "CloudObjects", cloudObjs);
                }

                // The API listing is fetched in its own try so a failure there is logged without
                // losing the file listing.
                String apiUUIDs = null;
                try
                {
                    apiUUIDs = fetchResourceContents("/files", //$NON-NLS-1$
                        new String[][] { {
                            "type", "application/vnd.wolfram.expression.api" //$NON-NLS-1$ //$NON-NLS-2$
                        } }, monitor);
                    if (cloudObjects != null && apiUUIDs != null)
                    {
                        String[] data = apiUUIDs.split("\n"); //$NON-NLS-1$
                        if (cloudObjects.fContents instanceof CloudObject[])
                        {
                            setAPIFunctionFlags((CloudObject[])cloudObjects.fContents, data);
                        }
                    }
                }
                catch (Exception ex)
                {
                    MEETPlugin.log(ex);
                }

                Element[] elems;
                if (cloudObjects == null)
                {
                    elems = fileElements;
                }
                else
                {
                    // The collection goes at index 0 and the file elements shift up by one, so
                    // three file elements give an array of four.
                    elems = new Element[fileElements.length + 1];
                    System.arraycopy(fileElements, 0, elems, 1, fileElements.length);
                    elems[0] = cloudObjects;
                }

                fRoot = new Root(elems);
            }
            catch (IOException e)
            {
                MEETPlugin.log(e);
            }
            catch (JSONException e)
            {
                MEETPlugin.log(e);
            }
            catch (IllegalStateException e)
            {
                illegalStateHandle(e);
            }
        }

        /**
         * Indexes the objects by UUID, then extracts a UUID from each line of the API listing and
         * flags the matching object. A line with no UUID looks up the null key, which matches only
         * an object whose own UUID is null.
         */
        private void setAPIFunctionFlags(CloudObject[] cloudObjects, String[] uuids)
        {
            Map<String, CloudObject> uuidToObjects = new HashMap<String, CloudObject>();
            for (int i = 0; i < cloudObjects.length; i++)
            {
                CloudObject currObj = cloudObjects[i];
                uuidToObjects.put(currObj.getUUID(), currObj);
            }

            for (int i = 0; i < uuids.length; i++)
            {
                String uuid = uuidFromURL(uuids[i]);
                CloudObject apiFunction = uuidToObjects.get(uuid);
                if (apiFunction != null)
                {
                    apiFunction.setAPIFunction(true);
                }
            }
        }

        /**
         * Each line becomes a CloudObject that uses the whole line as both names and gets the UUID
         * extracted from it, or null when the line holds none.
         */
        private CloudObject[] transformUUIDsToCloudObjects(String[] data)
        {
            CloudObject[] retVal = new CloudObject[data.length];
            for (int i = 0; i < data.length; i++)
            {
                String currUUID = data[i];
                CloudObject tmpObj = new CloudObject(currUUID, currUUID);
                String uuid = uuidFromURL(currUUID);
                tmpObj.setUUID(uuid);

                retVal[i] = tmpObj;
            }
            return retVal;
        }

        /**
         * @param currUUID A URL containing a path segment of the form /files/<uuid>
         * @return a String representing a UUID on success, and <code>null</code> otherwise.
         */
        private String uuidFromURL(String currUUID)
        {
            // Matches "/files/" followed by hex groups of 8, 4, 4, 4 and 12 characters joined by
            // hyphens. Because find is used, the match can start anywhere in the string; group 1
            // captures the 36-character identifier and anything after it is ignored.
            Pattern pattern =
                Pattern.compile("\\/files\\/([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}).*"); //$NON-NLS-1$
            Matcher matcher = pattern.matcher(currUUID);
            if (matcher.find())
            {
                String filteredUUID = matcher.group(1);
                return filteredUUID;
            }
            else
            {
                return null;
            }
        }

        /**
         * Sends a GET through runRequest, which accepts only status 200, then parses the body as
         * one JSON object and converts it with getElements. Returns null when the request fails or
         * is cancelled or the response has no entity.
         */
        private Element[] fetchURLContentAsJSON(IProgressMonitor monitor, String uri) throws IOException, JSONException
        {
            HttpGet call = new HttpGet(uri);
            HttpResponse response = runRequest(call, monitor);
            if (response == null)
            {
                return null;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null)
            {
                return null;
            }
            String content = EntityUtils.toString(entity);
            JSONObject jObj = new JSONObject(content);
            Element elems[] = getElements(jObj);
            return elems;
        }
    }

    /**
     * Thread that executes one request so the caller can poll and cancel it. Its fields are read
     * only after isAlive or join reports the thread finished, which makes the writes from run
     * visible to the reader.
     */
    class CancelWebCall extends Thread
    {
        AbstractHttpClient fClient;

        HttpRequestBase fRequest;

        HttpResponse fResponse;

        boolean fSSLPeerUnverifiedExceptionFound = false;

        CancelWebCall(AbstractHttpClient client, HttpRequestBase request)
        {
            fClient = client;
            fRequest = request;
            fResponse = null;
        }

        /**
         * Every caught failure leaves fResponse null; only an unverified SSL peer is recorded
         * separately. That catch must stay before the IOException catch, because
         * SSLPeerUnverifiedException is an IOException and would otherwise be caught by the
         * broader clause.
         */
        public void run()
        {
            try
            {
                fResponse = fClient.execute(fRequest);
            }
            catch (ClientProtocolException e)
            {
                fResponse = null;
            }
            catch (SSLPeerUnverifiedException e)
            {
                fSSLPeerUnverifiedExceptionFound = true;
                fResponse = null;
            }
            catch (IOException e)
            {
                fResponse = null;
            }
        }

        /**
         * Aborting the request from another thread makes the pending execute fail, which ends run.
         */
        void abort()
        {
            fRequest.abort();
        }

        HttpResponse getResponse()
        {
            return fResponse;
        }

        boolean wasSSLPeerUnverifiedException()
        {
            return fSSLPeerUnverifiedExceptionFound;
        }

    }

    /**
     * Runs op in the workbench progress service, forked and cancellable, from inside syncExec on
     * the display thread, so the caller blocks until op ends. An InvocationTargetException is
     * ignored and an InterruptedException is logged; callers read the op's own fields afterwards
     * for its outcome.
     */
    public void runProcess(final IRunnableWithProgress op)
    {
        try
        {
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        PlatformUI.getWorkbench().getProgressService().run(true, true, op);
                    }
                    catch (InvocationTargetException e)
                    {
                    }
                    catch (InterruptedException e)
                    {
                        MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
                    }
                }
            });
        }
        catch (OperationCanceledException e)
        {
        }
    }
}
