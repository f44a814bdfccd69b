/*
 * Shows a window that lists DNS-SD service instances of one type and shows the resolved host, port
 * and TXT details of the clicked instance. A constructor flag chooses between the DNSSD API and
 * JmDNS for discovery. Discovery callbacks add and remove names in a sorted list model behind the
 * JList. A click schedules a resolve on a timer thread, and resolve callbacks pass results to
 * postDetails, which accepts them only while that name is still selected. Ping fetches the
 * instance's ContactURL with op=Ping, and on failure or timeout asks for the record to be
 * reconfirmed. m_detailSvcLock guards the selection and ping state shared by callback, timer and
 * Swing threads, and GUI changes are posted with invokeLater.
 */
package com.fenvetra.remoteservices.dnssd.guibrowser;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.jmdns.ServiceEvent;
import com.fenvetra.jmdns.ServiceInfo;
import com.fenvetra.jmdns.ServiceListener;
import com.fenvetra.remoteservices.RequestUrl;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.dnssd.ServiceDiscoveryFactory;
import com.fenvetra.remoteservices.io.IoHelper;
import com.fenvetra.remoteservices.io.XmlBinding;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
* This is a test application for simple discovery of WolframRemotes agents using DNS-SD (Bonjour).
* It displays all services of type _wolframremotes._tcp, together with resolved
* details for a chosen instance.
*/
public class KernelBrowser {

  /**
   * The DNSSD browse and resolve calls use the bare type; the JmDNS calls use the fully qualified
   * form, which adds ".local.".
   */
  private static final String REMOTESERVICES_SRV_TYPE = "_wolframremotes._tcp";
  private static final String REMOTESERVICES_SRV_FQTYPE = REMOTESERVICES_SRV_TYPE + ".local.";

  /**
   * DNS resource-record type code for PTR and the Internet class code, passed to the record query
   * in reconfirmService and to reconfirmRecord in BonjourSrvQueryListener.
   */
  private static final int T_PTR = 12;
  private static final int IN_CLASS = 1;
  
  /**
   * 1 selects the DNSSD API and any other value selects JmDNS; the constructor, the window label,
   * reconfirmService and ResolveHandler all branch on it.
   */
  private int m_mdnsImplementation;
  private JmDNS m_jmdns;

  private JFrame m_rootFrame;
  private BoxLayout m_rootLayout;
  private JList m_serviceList;
  /**
   * The shown service: a placeholder holding only a name while resolving, the resolved service
   * afterwards, or null when nothing is selected. It is read and written only under
   * m_detailSvcLock.
   */
  private Service m_detailSvc = null;
  /**
   * Incremented by each ping; timer tasks capture their own value and ignore their results once a
   * newer ping has started.
   */
  private long m_pingGeneration = 0;
  /**
   * Set once a ping reply has been read or a failure already handled, so that the timeout task
   * does not reconfirm a second time.
   */
  private boolean m_gotPingResponse = false;
  private Object m_detailSvcLock = new Object();
  private JTextArea m_serviceDetails;
  
  /**
   * Also the progress bar maximum, so the bar fills as the timeout nears.
   */
  private static final int PING_TIMEOUT_MILLIS = 15000;
  
  /**
   * Start time of the latest ping; the progress task subtracts it from the current time.
   */
  private long m_pingStart;

  private SortedSynchronizedVector  m_services = new SortedSynchronizedVector();
  private JmdnsKernelListener m_kernelListener;
  private JButton m_pingBtn;

  private JProgressBar m_progressBar;

  private JLabel m_pingStatusLabel;


  /**
  * Simple main() impl.
  */
  public static void main(String[] args) {
    // main passes 2, so it always runs with JmDNS.
    try {
      new KernelBrowser(args, 2);
    } catch(IOException exn) {
      System.out.println("Error: " + exn);
      return;
    }
    // Keeps main alive; the window's close operation exits the process, and an interrupt ends
    // main.
    while (true)
      try {
        Thread.sleep(5000);
      } catch(InterruptedException exn) {
        return;
      }
  }
  
  
  /**
  * Constructor equivalent to <code>KernelBrowser(new String[0], ServiceDiscoveryFactory.chooseDnssdLib())</code>.
  */
  public KernelBrowser() throws IOException {
    this(new String[0], ServiceDiscoveryFactory.chooseDnssdLib());
  }
  
  /**
   * Constructor
   * @param args command line arguments, ignored
   * @param mdnsImpl value indicating the library to use: 1 for Bonjour, anything else for JmDNS.
   * @throws IOException if something goes wrong
   */
  public KernelBrowser(String[] args, int mdnsImpl) throws IOException {
    m_mdnsImplementation = mdnsImpl;
    // The GUI is built before discovery starts, so services found at once already have a list
    // model to go into.
    createGui();
    if (mdnsImpl == 1) {
      // Start browse
      try {
        DNSSD.browse(REMOTESERVICES_SRV_TYPE, new BonjourBrowseListener());
      } catch (DNSSDException exn) {
        System.out.println("Error: while starting browse: " + exn);
      }
    } else {
	  // JmDNS
      m_jmdns = new JmDNS();
      m_kernelListener = new JmdnsKernelListener();
      m_jmdns.addServiceListener(REMOTESERVICES_SRV_FQTYPE, m_kernelListener);
    }
  }

  private void createGui() {
    
    m_rootFrame = new JFrame("Kernel Browser");
    m_rootFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Build main content pane
    Container root = m_rootFrame.getContentPane();
    m_rootLayout = new BoxLayout(root, BoxLayout.Y_AXIS);
    root.setLayout(m_rootLayout);

    
    // The sorted model is the list's data; its fire events make the list refresh as services come
    // and go.
    m_serviceList = new JList(m_services);
    JScrollPane listScrollPane = new JScrollPane(m_serviceList);

    MouseListener mouseListener = new MouseAdapter() {
     public void mouseClicked(MouseEvent evt) {
       if (evt.getClickCount() < 1) {
         return;
       }
       Point mousePt = evt.getPoint();
       // locationToIndex returns the nearest cell even below the last row, and -1 on an empty
       // list, so the cell bounds are checked. A click on empty space clears the selection and the
       // details.
       int index = m_serviceList.locationToIndex(mousePt);
       Rectangle r = m_serviceList.getCellBounds(index, index);
       if (r == null || !r.contains(mousePt)) {
		  SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			  m_serviceList.clearSelection();
			}
		  });
	      clearDetails();
		  return;
       }
       // The int overload returns the name at that row, not a map lookup by key.
       String name = (String) m_services.get(index);
       // The resolve runs on a new timer thread so that the click handler does not block the Swing
       // thread; the domain is always "local".
       ResolveHandler resolveRequest = new ResolveHandler(name, "local");
       (new Timer(false)).schedule(resolveRequest, 0);
      }
    };
    m_serviceList.addMouseListener(mouseListener);

    Box detailPingRow = Box.createHorizontalBox();
    m_pingBtn = new JButton("Ping");
    // Hidden until postDetails shows a resolved service.
    m_pingBtn.setVisible(false);
    m_pingBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        initiatePing();
      }
    });
    detailPingRow.add(m_pingBtn);
    detailPingRow.add(Box.createHorizontalStrut(8));
    
    m_pingStatusLabel = new JLabel("            ");
    m_pingStatusLabel.setOpaque(true);
    detailPingRow.add(m_pingStatusLabel);

    m_progressBar = new JProgressBar();
    m_progressBar.setVisible(false);
    detailPingRow.add(m_progressBar);
    
    detailPingRow.add(Box.createHorizontalGlue());

    m_serviceDetails = new JTextArea();
    Box detailBox = Box.createVerticalBox();
    detailBox.add(m_serviceDetails);
    detailBox.add(detailPingRow);
    JScrollPane detailScrollPane = new JScrollPane(detailBox);

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScrollPane, detailScrollPane);
    splitPane.setOneTouchExpandable( true );
    splitPane.setDividerLocation( 150 );
    

    root.add(new JLabel("Remote Services Browser, using " + ((m_mdnsImplementation == 1) ? "Bonjour" : "JmDNS")));
    root.add(splitPane);

    m_rootFrame.setSize(700, 400);
    m_rootFrame.setLocation(70, 70);
    m_rootFrame.show();
  }

  
  private void initiatePing() {
    final Service svc;
    final long pingGeneration;
    synchronized(m_detailSvcLock) {
      svc = m_detailSvc;
      // Nothing happens unless a resolved service with a ContactURL TXT entry is selected; a
      // placeholder from ResolveHandler has no TXT properties.
      if (svc == null) {
	return;
      }
      if (svc.m_txt == null) {
	return;
      }
      if (svc.m_txt.getProperty("ContactURL") == null) {
	return;
      }
      // The new generation makes any task left from an earlier ping stale.
      pingGeneration = ++m_pingGeneration;
      m_gotPingResponse = false;
      
      m_pingStart = System.currentTimeMillis();
      SwingUtilities.invokeLater(new Runnable() {
	public void run() {
	  m_progressBar.setValue(0);
	  m_progressBar.setMinimum(0);
	  m_progressBar.setMaximum(PING_TIMEOUT_MILLIS);
	  m_progressBar.setVisible(true);
	}
      });

      setPingStatus("Pinging...");
    }

    // The HTTP request runs on its own timer thread, apart from the progress and timeout tasks.
    TimerTask pingTask = new TimerTask() {
      public void run() {
	boolean pingSucceeded = false;
	Exception exn = null;
	try {
	  // Appends op=Ping to the ContactURL, reads the whole reply as a string and maps it to a
	  // Result.
	  String agentUrl = svc.m_txt.getProperty("ContactURL");
	  RequestUrl req = new RequestUrl(agentUrl);
	  req.addParameter("op", "Ping");
	  final String reqText = req.toString();
	  final URL url = new URL(reqText);
	  final InputStream in = url.openStream();
	  String pingResultText = IoHelper.getInputStreamAsString(in);

	  // Marked as soon as a reply is read, even before parsing, so the timeout task stays quiet; a
	  // reply that cannot be parsed is handled by the failure block below.
	  m_gotPingResponse = true;

	  XmlBinding xmlBinding = new XmlBinding();
	  Object obj = xmlBinding.fromXml(Result.class, pingResultText);
	  if (obj instanceof Result) {
	    final Result result = (Result) obj;
	    synchronized (m_detailSvcLock) {
	      // A reply for a service that is no longer selected, or for an older ping, is dropped
	      // without changing the status.
	      if (!serviceIsSelected(svc) || m_pingGeneration != pingGeneration) {
		// too late
		return;
	      }
	      if (result.isSuccess()) {
		pingSucceeded = true;
		setPingStatus("Alive at " + new Date(), Color.GREEN);
	      } else {
		System.out.println("Error: ping failed");
		setPingStatus("Ping failed", Color.RED);
	      }
	    }
	  } else {
	    if (obj == null) {
	      System.out.println("Error: got null object for " + pingResultText);
	    } else {
	      System.out.println("Error: got object of unexpected type " + obj.getClass().getName() + " for " + pingResultText);
	    }
	  }
	} catch (MalformedURLException badurlexn) {
	  exn = badurlexn;
	} catch (IOException ioexn) {
	  exn = ioexn;
	} catch (XmlBinding.XmlBindingMappingException xmlmappingexn) {
	  exn = xmlmappingexn;
	}

	// Runs after a success and after every caught exception.
	SwingUtilities.invokeLater(new Runnable() {
	  public void run() {
	    m_progressBar.setVisible(false);
	  }
	});
	synchronized(m_detailSvcLock) {
	  // Every outcome except success gets here: a failed Result, a null or unexpected object, or a
	  // caught exception. For example, an unreachable host gives an IOException, so exn is set,
	  // pingSucceeded stays false and the record is reconfirmed if the service is still selected.
	  if (!pingSucceeded && serviceIsSelected(svc)) {
	    m_gotPingResponse = true; // prevent the other thread from also getting its hands on this
	    if (exn != null) {
	      System.out.println(exn.toString());
	    }
	    reconfirmService(svc);
	  }
	}
      }
    };
    Timer pingTimer = new Timer(false);
    pingTimer.schedule(pingTask, 0);
    
    // Every 200 ms it sets the bar to the elapsed milliseconds; 3000 ms after the start the bar
    // shows 3000 of 15000, a fifth full. It cancels itself when the selection changes or a newer
    // ping starts.
    TimerTask progressTask = new TimerTask() {
      public void run() {
	long now = System.currentTimeMillis();
	synchronized(m_detailSvcLock) {
	  if (!serviceIsSelected(svc) || (pingGeneration != m_pingGeneration)) {
	    cancel();
	  } else {
	    int diff = (int) (now - m_pingStart);
	    m_progressBar.setValue(diff);
	  }
	}
      }
    };
    
    // Fires once after 15000 ms and stops the progress updates. It then reconfirms only if no
    // reply was read and this ping is still current and selected.
    TimerTask pingTimeoutTask = new TimerTask() {
      public void run() {
	progressTask.cancel();
	synchronized (m_detailSvcLock) {
	  if (!serviceIsSelected(svc) || m_gotPingResponse || (pingGeneration != m_pingGeneration)) {
	    return;
	  }
	  reconfirmService(svc);
	}
      }
    };

    Timer pingTimeoutTimer = new Timer(false);
    // Both tasks share one timer thread, so the timeout task never runs at the same time as a
    // progress tick.
    pingTimeoutTimer.scheduleAtFixedRate(progressTask, 0, 200);
    pingTimeoutTimer.schedule(pingTimeoutTask, PING_TIMEOUT_MILLIS);
  }

  /**
   * Selection is matched by name only, so a placeholder and a resolved Service with the same name
   * count as the same selection.
   */
  private boolean serviceIsSelected(String name) {
    boolean z;
    synchronized(m_detailSvcLock) {
      z = m_detailSvc != null && m_detailSvc.m_name.equals(name);
    }
    return z;
  }
  
  private boolean  serviceIsSelected(Service svc) {
    boolean z;
    synchronized(m_detailSvcLock) {
      // Java monitors are reentrant, so the nested call can take the same lock again.
      z = svc != null && serviceIsSelected(svc.m_name);
    }
    return z;
  }

  /**
   * This method may be called whenever res-lu is successful.
   * It will check to see if name of the newly-resolved service matches the currently-selected
   * service, and call the dispatch method only if so.
   */
  private void postDetails(final Service svc) {
    synchronized (m_detailSvcLock) {
      if (!serviceIsSelected(svc)) {
	// obsolete info
	return;
      }
      // Not obsolete
      m_detailSvc = svc;
      SwingUtilities.invokeLater(new Runnable() {
	public void run() {
          m_services.map(svc.m_name, svc);
	  String detailText = "Service: " + svc.m_name + "\n\n";
	  // A JmDNS resolve without ServiceInfo leaves the full name null; only the name is shown and
	  // the Ping button stays hidden.
	  if (svc.m_fullName == null) {
	    detailText += "Information unknown";
	    m_serviceDetails.setText(detailText);
	    return;
	  }
	  detailText += ("FQSN = " + svc.m_fullName + "\n");
	  detailText += ("Host:port = " + svc.m_hostname + ":" + svc.m_port + "\n");
	  // Both resolve paths set m_txt together with m_fullName, so it is not null here.
	  Iterator it = svc.m_txt.keySet().iterator();
	  if (it.hasNext()) {
            detailText += "TXT Record:\n";
	  }
	  while (it.hasNext()) {
	    String key = (String) it.next();
	    String value = svc.m_txt.getProperty(key);
	    detailText += (key + "=" + value + "\n");
	  }
	  m_serviceDetails.setText(detailText);
	  // Clears any status left from pinging a previously shown service.
	  m_pingStatusLabel.setText("    ");
	  m_pingStatusLabel.setBackground(m_pingBtn.getBackground());
	  m_pingBtn.setVisible(true);
	}
      });
    }
  }

  /**
   * Reset the detail and ping areas to empty.
   */
  private void clearDetails() {
    synchronized(m_detailSvcLock) {
      // Late resolve results and ping replies are now dropped, since serviceIsSelected returns
      // false.
      m_detailSvc = null;
      setPingStatus();
      SwingUtilities.invokeLater(new Runnable() {
	public void run() {
	  m_serviceDetails.setText("   ");
	  m_pingBtn.setVisible(false);
	}
      });
    }
  }
  
  /** 
   * Set the ping status text to something empty.
   */
  private void setPingStatus() {
    setPingStatus("     ");
  }

  /** 
   * Set the ping status text, using default color.
   */
  private void setPingStatus(String text) {
    // The button's background is the default, so the label blends in until a ping paints it green
    // or red.
    setPingStatus(text, m_pingBtn.getBackground());
  }

  /** 
   * Set the ping status text and color.
   */
  private void setPingStatus(final String text, final Color background) {
    // May be called from timer and callback threads; the label itself changes only on the Swing
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
	m_pingStatusLabel.setText(text);
	m_pingStatusLabel.setBackground(background);
      }
    });
  }

  /**
   * Assume that the service pinged so far has not responded, and try to find out why.
   * This method is always called from a "needs lock" state.
   */
  private void reconfirmService(Service svc) {
    System.out.println("Entered reconfirmService");
    // Callers that already hold m_detailSvcLock re-enter it here, since Java monitors are
    // reentrant.
    synchronized (m_detailSvcLock) {
      System.out.println("reconfirmService acquired lock");
      SwingUtilities.invokeLater(new Runnable() {
	public void run() {
	  m_progressBar.setVisible(false);
	}
      });

      setPingStatus("Not responding at " + new Date() + " - reconfirming record", Color.RED);
      
      if (m_mdnsImplementation == 1) {
	try {
	  // Queries the PTR record at the service's full name; BonjourSrvQueryListener passes the
	  // answered rdata on to reconfirmRecord.
	  DNSSD.queryRecord(0, 0, svc.m_fullName, T_PTR, IN_CLASS, new BonjourSrvQueryListener(svc.m_name));
	} catch (DNSSDException exn) {
	  setPingStatus(exn.toString(), Color.RED);
        }
      } else {
	TimerTask reconfirmTask = new TimerTask() {
	  public void run() {
	    System.out.println("Nonstandard method call m_jmdns.reconfirmServiceInfo commented out");
	  }
	};
	Timer reconfirmTimer = new Timer(false);
	reconfirmTimer.schedule(reconfirmTask, 0);	  
      }
    }
  }
  
  /**
   * Turns one resolve answer into a Service for the name given at construction.
   */
  class BonjourResolveListener implements ResolveListener {

    private String m_name;
    
    public BonjourResolveListener (String name) {
      super();
      m_name = name;
    }
    
    public void serviceResolved(DNSSDService resolver, int flags, int intfc, String fullName, String hostname, int port, TXTRecord txt) {
      // Stops after the first answer so that the resolve does not keep reporting.
      resolver.stop();
      Service svc = new Service();
      svc.m_name = m_name;
      svc.m_fullName = fullName;
      svc.m_hostname = hostname;
      svc.m_port = port;
      svc.m_txt = new Properties();
      int size = txt.size();
      for (int i = 0; i < size; i++) {
	String key = txt.getKey(i);
	String value = txt.getValueAsString(i);
	// Properties cannot hold null values, so a key without a value is stored as an empty string.
	svc.m_txt.setProperty(key, value == null ? "" : value);
      }
      // postDetails discards the result if another service was selected in the meantime.
      postDetails(svc);
    }

    public void operationFailed(DNSSDService resolver, int errorCode) {
      System.out.println("Resolve operation failed. Error code=" + errorCode);
    }
  }
  
  
  class BonjourBrowseListener implements BrowseListener {
    
    public void  serviceFound(DNSSDService browser, int flags, int interfaceIndex, String name, String type, String domain) {
      // The model ignores duplicates, so a name reported twice appears once.
      m_services.add(name);
    }

    public void  serviceLost(DNSSDService browser, int flags, int interfaceIndex, String name, String serviceName, String domain) {
      // Removing the shown service also clears its details.
      m_services.remove(name);
      synchronized(m_detailSvcLock) {
        if (m_detailSvc != null && m_detailSvc.m_name.equals(name)) {
	  clearDetails();
	}
      }
    }

    public void  operationFailed(DNSSDService browser, int errorCode) {
      System.out.println("Browse operation failed. Error code=" + errorCode);
    }

  }
  
  /**
   * The JmDNS counterpart of the DNSSD listeners; serviceResolved answers the requestServiceInfo
   * call made in ResolveHandler.
   */
  class JmdnsKernelListener implements ServiceListener {
    
    /**
    * Keeps a list of as many services with the advertised service-type as j-Rendezvous can presently find.
    */
    public void serviceAdded(ServiceEvent event) {
      if (event == null) {
	return;
      }
      String name = event.getName();
      m_services.add(name);
    }

    public void serviceRemoved(ServiceEvent event) {
      if (event == null) {
	return;
      }
      String name = event.getName();
      m_services.remove(name);
      synchronized(m_detailSvcLock) {
        if (m_detailSvc != null && m_detailSvc.m_name.equals(name)) {
	  clearDetails();
	}
      }
    }
    
    public void serviceResolved(ServiceEvent event) {
      if (event == null) {
	return;
      }
      String name = event.getName();
      ServiceInfo info = event.getInfo();
      Service svc = new Service();
      svc.m_name = name;
      // Without info only the name is set, which postDetails shows as "Information unknown".
      if (info != null) {
	svc.m_fullName = info.getQualifiedName();
	svc.m_hostname = info.getHostAddress();
	svc.m_port = info.getPort();
	svc.m_txt = new Properties();
	for (Enumeration en = info.getPropertyNames() ; en.hasMoreElements() ; ) {
	  String key = (String) en.nextElement();
	  String value = info.getPropertyString(key);
	  svc.m_txt.setProperty(key, value);
	}
      }
      if (serviceIsSelected(svc)) {
	postDetails(svc);
      }
    }
  }

  /**
  * Like DefaultListModel but synchronized and sorted.
  */
  class SortedSynchronizedVector extends AbstractListModel {

    /**
     * Keys are kept in ascending order for binarySearch, so they must be mutually comparable; they
     * are Strings here. All access goes through synchronized methods.
     */
    private Vector m_vector = new Vector<Object>();
    private HashMap m_map = new HashMap();
    
    /**
    * Returns true if it was added, false if it was already present.
    */
    public synchronized boolean add(Object key) {
      // Takes the same insertion path as map, with a null value.
      return map(key, null);
    }

    /**
     * Returns true if it was added, false if it was already present.
     */
    public synchronized boolean map(Object key, Object value) {
      // binarySearch returns the index if the key is present, and -(insertion point)-1 otherwise.
      // With [a, c], key b gives -2, so i is 1 and b goes in between; key d gives -3, so i is 2,
      // equal to the size, and d is appended.
      int pos = Collections.binarySearch(m_vector, key);
      boolean wasAdded = (pos < 0);
      if (wasAdded) {
	int i = -pos - 1;
	if (i >= m_vector.size()) {
	  m_vector.add(key);
        } else {
          m_vector.insertElementAt(key, i);
        }
        // Notifies the JList's listeners of the new row at its sorted position.
        fireIntervalAdded(this, i, i);
      }
      return wasAdded;
    }

    /**
    * Returns the value held in the map for the given key, or <code>null</code>
    */
    public synchronized Object get(Object key) {
      Object value;
      value = m_map.get(key);
      return value;
    }

    /**
    * Returns true if it was present.
    */
    public synchronized boolean remove(Object key) {
      boolean wasRemoved = false;
      // An absent key leaves both collections unchanged and returns false.
      int pos = Collections.binarySearch(m_vector, key);
      wasRemoved = (pos >= 0);
      if (wasRemoved) {
        m_vector.remove(pos);
        m_map.remove(key);
        fireIntervalRemoved(this, pos, pos);
      }
      return wasRemoved;
    }

    /**
    * Returns the key at the given index (counting from 0).
    */
    public synchronized Object get(int index) {
      return m_vector.get(index);
    }
    
    /**
     * getElementAt and getSize are what the JList reads when painting.
     */
    public synchronized Object getElementAt(int index) {
      return m_vector.get(index);
    }

    public synchronized int getSize() {
      return m_vector.size();
    }
  }

  /**
   * Mutable record filled in by the resolve callbacks; m_txt stays null until the service is
   * resolved.
   */
  class Service {
    public String m_name;
    public String m_fullName;
    public String m_hostname;
    public int m_port;
    public Properties m_txt;
  }

  /**
   * Scheduled on a timer thread after a click on a list row.
   */
  class ResolveHandler extends TimerTask {

    private String m_name;
    private String m_domain;
    
    public ResolveHandler(String name, String domain) {
      m_name = name;
      m_domain = domain;
    }

    public void run() {
      synchronized(m_detailSvcLock) {
	// A placeholder selected by name, so that only results for this name get through postDetails;
	// it also replaces any earlier selection.
	m_detailSvc = new Service();
	m_detailSvc.m_name = m_name;

	SwingUtilities.invokeLater(new Runnable() {
	  public void run() {
	    m_serviceDetails.setText("Resolving " + m_name + "...");
	  }
	});

	if (m_mdnsImplementation == 1) {
	  try {
	    DNSSD.resolve(0, 0, m_name, REMOTESERVICES_SRV_TYPE, m_domain, new BonjourResolveListener(m_name));
	  } catch (DNSSDException exn) {
	    System.out.println("Error: while resolving " + m_name + ": " + exn);
          }
	} else {
	  // The result arrives later through JmdnsKernelListener.serviceResolved; 10000 is the timeout
	  // argument.
	  m_jmdns.requestServiceInfo(REMOTESERVICES_SRV_FQTYPE, m_name, 10000);
	}
      }
    }
  }
  
  class BonjourSrvQueryListener implements QueryListener {
    private String m_name;
    
    public BonjourSrvQueryListener(String name) {
      m_name = name;
    }
    
    public void queryAnswered(DNSSDService query, int flags, int intfc, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
      synchronized (m_detailSvcLock) {
	// The answer is ignored if the service was deselected since the query started.
	if (!serviceIsSelected(m_name)) {
	  return;
        }
        // Asks the DNSSD API to verify this PTR record, using the answered rdata and the selected
        // service's full name.
        DNSSD.reconfirmRecord(0, 0, m_detailSvc.m_fullName, T_PTR, IN_CLASS, rdata);
      }
      query.stop();
    }
    
    public void operationFailed(DNSSDService query, int errorCode) {
	System.out.println("Query operation failed. Error code=" + errorCode);
      query.stop();
    }
  }

}
