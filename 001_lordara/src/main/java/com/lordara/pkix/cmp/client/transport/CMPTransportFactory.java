/*
 * Maps a CMPContext to a concrete CMPTransport. It picks a type key from the URI scheme and the
 * context version, looks up the implementing class in a table, and calls that class's CMPContext
 * constructor by reflection. The single shared instance is built lazily by getInstance. Its
 * constructor loads the transport classes by name and fills the table, so a missing implementation
 * class fails there with NoClassDefFoundError, not at lookup time.
 */
package com.lordara.pkix.cmp.client.transport;

import com.lordara.pkix.cmp.client.CMPContext;
import com.lordara.pkix.cmp.client.CMPException;
import com.lordara.pkix.cmp.client.util.URI;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  This class is a factory of the CMPTransport.
 *  It will generate implementation instance of the CMPTransport
 *  according to the CMPContext.
 *
 */
public class CMPTransportFactory {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static CMPTransportFactory instance = null;

	/**
	 * Maps type keys to the Class to instantiate; its keys are what getCMPTransportType returns.
	 */
	private Hashtable transmap = null;
	/**
	 * Signature used to find the one-argument constructor taking a CMPContext; every registered
	 * class must declare it publicly.
	 */
	private Class[] paramClasses = null;

	private static Class tcpTransportClass = null;
	private static Class httpTransportClass = null;

	private static Class cmpContextClass = null;
	
	/** constructor */
	private CMPTransportFactory() {
		// init Map
		transmap = new Hashtable();
		if(tcpTransportClass == null) {
			try { 
				tcpTransportClass = Class.forName("com.lordara.pkix.cmp.client.transport.tcp.TCPCMPTransport");
			} catch(ClassNotFoundException cne) { 
				throw new NoClassDefFoundError(cne.getMessage());
			}
		}
		transmap.put( "TCP",  tcpTransportClass);
		
		if(httpTransportClass == null) { 
			try { 
				httpTransportClass = Class.forName("com.lordara.pkix.cmp.client.transport.http.HTTPCMPTransportCMP1999");
			} catch(ClassNotFoundException cne) { 
				throw new NoClassDefFoundError(cne.getMessage());
			}
		}
		transmap.put( "HTTPCMP1999", httpTransportClass);

		// The class is already loaded here, so both HTTP keys end up bound to the same
		// HTTPCMPTransportCMP1999 class.
		if(httpTransportClass == null) { 
			try { 
				httpTransportClass = Class.forName("com.lordara.pkix.cmp.client.transport.http.HTTPCMPTransportCMP1999");
			} catch(ClassNotFoundException cne) { 
				throw new NoClassDefFoundError(cne.getMessage());
			}
		}
		transmap.put( "HTTPCMP2000", httpTransportClass);

		// init parameter array.
		paramClasses = new Class[1];
		if(cmpContextClass == null) {
			try { 
				cmpContextClass = Class.forName("com.lordara.pkix.cmp.client.CMPContext");
			} catch(ClassNotFoundException cne) { 
				throw new NoClassDefFoundError(cne.getMessage());
			}
		}
		paramClasses[0] = cmpContextClass;
	}

	/** get instance */
	public static CMPTransportFactory getInstance() { 
		if(instance == null) { 
			instance = new CMPTransportFactory();
		}
		return instance;
	}

	/** 
	 *  get the supported Transport type list.
	 *  types are [ TCP, HTTPCMP1999, HTTPCMP2000 ]
	 */
	public Enumeration getCMPTransportType() { 
		// Enumeration order follows the Hashtable, not the order in which keys were put.
		return transmap.keys();
	}

	/** 
	 *  get the CMPTransport.
	 *
	 *  @param ctx CMPContext
	 *  @return CMPTransport, or null for an unsupported scheme
	 *  @exception CMPException 
	 */
	public CMPTransport getCMPTransport(CMPContext ctx) throws CMPException { 
		int version = ctx.getVersion();
		URI uri = ctx.getURI();
		
		String type = null;
		CMPTransport ret = null;
	
		// Any scheme beginning with "cmp" selects TCP, and only the exact scheme "http" selects
		// HTTP. Every other scheme returns null without raising.
		if(uri.getScheme().startsWith("cmp")) { 
			type = "TCP";
		} else if(uri.getScheme().equals("http")) {
			// An http URI with a version other than 1 or 2 leaves type null. Hashtable.get then
			// throws NullPointerException, which the catch below turns into a CMPException.
			if(version == 1) { 
				type = "HTTPCMP1999";
			} else if(version == 2) { 
				type = "HTTPCMP2000";
			}
		} else { 
			return ret;
		}

		try { 
			Class transport = (Class) transmap.get(type);
			Constructor constructor = transport.getConstructor(paramClasses);
			Object[] args = new Object[1];
			args[0] = ctx;
		
			ret = (CMPTransport) constructor.newInstance(args);
			return ret;
		} catch(Exception e) { 
			// Reflection failures, such as a missing constructor or an exception thrown inside it,
			// are all reported as one CMPException carrying the cause's text.
			throw new CMPException(1, (short)1000, (short)101, (short)103, "fail to get transport instance["+e.toString()+"]");
		}
	}
}
