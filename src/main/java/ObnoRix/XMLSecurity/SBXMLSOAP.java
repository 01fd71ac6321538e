package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.XML.TElXMLDOMElement;

public final class SBXMLSOAP
{
	public static final String SSOAPMessageNotLoaded = "SOAP message is not loaded";
	public static final String SSOAPSecurityHandlerAlreadyRegistered = "Security handler already registered";
	public static final String SSOAPNoCertificate = "No certificate";
	public static final String SSOAPNoKeyData = "No key data";
	public static final String SSOAPCannotValidateSignatureNotCalculated = "Cannot validate (signature is not calculated)";
	public static final String SSOAPCannotSignSignatureCalculated = "Cannot sign (signature already calculated)";
	public static final String SSOAPSignatureHandlerNotAttached = "The signature handler is not attached to the envelope";
	public static final String SSOAPNothingToSign = "Nothing to sign";
	public static final String SSOAPUnsupportedCertificatePublicKeyAlg = "Unsupported certificate public key algorithm";
	public static final String SSOAPCannotCompleteAsyncSignNoSignature = "Cannot complete async sign (no signature)";
	public static final String SSOAPNotImplemented = "Not implemented";
	public static final String SSOAPTargetElementHasNoId = "The target element doesn't have an Id";
	public static final void registerSecurityHandler(Class<? extends TElXMLSOAPCustomSignatureHandler> HandlerClass)
	{
		if (!Initialized)
		{
			initialize();
		}
		
		if (findSecurityHandlerClassByName(TElXMLSOAPCustomSignatureHandler.getName(HandlerClass)) == null)
		{
			KnownSecurityHandlersSynchronizer.waitToWrite();
			try
			{
				KnownSecurityHandlers.add(HandlerClass);
			}
			finally
			{
				KnownSecurityHandlersSynchronizer.done();
			}
		}
		else
		{
			throw new EElXMLSOAPSecurityError(729601, "Security handler already registered" );
		}
	}
	
	public static final void unregisterSecurityHandler(Class<? extends TElXMLSOAPCustomSignatureHandler> HandlerClass)
	{
		int i = 0;
		String Name = "";
		
		if ((KnownSecurityHandlers == null) || (KnownSecurityHandlersSynchronizer == null))
		{
			return;
		}
		
		Name = HandlerClass.getName();
		KnownSecurityHandlersSynchronizer.waitToWrite();
		try
		{
			i = 0;
			while (i <= KnownSecurityHandlers.getCount() - 1)
			{
				if (SBUtils.compareStr(Name, ((Class)(KnownSecurityHandlers.getItem(i))).getName()) == 0)
				{
					KnownSecurityHandlers.removeAt(i);
					break;
				}
				i++;
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
	
			String[] __TempStrings1 = new String[]{ Name };
			SBUtils.releaseString(__TempStrings1);
			Name = __TempStrings1[0];
		}
	}
	
	public static final void initialize()
	{
		if (!Initialized)
		{
			Initialized = true;
			initializeSecurityHandlers();
		}
	}
	
	static final void initializeSecurityHandlers()
	{
		KnownSecurityHandlers = new ObnoRix.Base.ArrayList();
		KnownSecurityHandlersSynchronizer = new ObnoRix.Base.TElSharedResource();
	}
	
	static final void finalizeSecurityHandlers()
	{
		Object[] __TempObjects1;
		Object __TempObject1 = KnownSecurityHandlersSynchronizer;
		__TempObjects1 = new Object[]{ __TempObject1 };
		SBUtils.freeAndNil(__TempObjects1);
		__TempObject1 = __TempObjects1[0];
		KnownSecurityHandlersSynchronizer = (ObnoRix.Base.TElSharedResource)__TempObject1;
		
		Object[] __TempObjects2;
		Object __TempObject2 = KnownSecurityHandlers;
		__TempObjects2 = new Object[]{ __TempObject2 };
		SBUtils.freeAndNil(__TempObjects2);
		__TempObject2 = __TempObjects2[0];
		KnownSecurityHandlers = (ObnoRix.Base.ArrayList)__TempObject2;
	}
	
	static final Class findSecurityHandlerClassByName(String Name)
	{
		Class<? extends TElXMLSOAPCustomSignatureHandler> Result = null;
		int i = 0;
		
		Result = null;
		
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			i = 0;
			while (i <= KnownSecurityHandlers.getCount() - 1)
			{
				if (SBUtils.compareStr(Name, TElXMLSOAPCustomSignatureHandler.getName((Class)(KnownSecurityHandlers.getItem(i)))) == 0)
				{
					Result = (Class)(KnownSecurityHandlers.getItem(i));
					return Result;
				}
				i++;
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		
		return Result;
	}
	
	static final TElXMLSOAPCustomSignatureHandler getSOAPSignatureHandler(TElXMLDOMElement SignatureElement)
	{
		TElXMLSOAPCustomSignatureHandler Result = null;
		int i = 0;
		Class<? extends TElXMLSOAPCustomSignatureHandler> Cls = null;
		TElXMLSOAPCustomSignatureHandler Handler;
		
		Cls = null;
		Handler = null;
		
		KnownSecurityHandlersSynchronizer.waitToRead();
		try
		{
			i = 0;
			while (i <= KnownSecurityHandlers.getCount() - 1)
			{
				if (TElXMLSOAPCustomSignatureHandler.isSignatureSupported((Class)(KnownSecurityHandlers.getItem(i)),SignatureElement))
				{
					Cls = (Class)(KnownSecurityHandlers.getItem(i));
					break;
				}
				i++;
			}
		}
		finally
		{
			KnownSecurityHandlersSynchronizer.done();
		}
		
		if (Cls != null)
		{
			Handler = TElXMLSOAPCustomSignatureHandler.create(Cls);
			try
			{
				Result = Handler;
			}
			catch(Throwable __Exception)
			{
				Object[] __TempObjects1;
				Object __TempObject1 = Handler;
				__TempObjects1 = new Object[]{ __TempObject1 };
				SBUtils.freeAndNil(__TempObjects1);
				__TempObject1 = __TempObjects1[0];
				Handler = (ObnoRix.XMLSecurity.TElXMLSOAPCustomSignatureHandler)__TempObject1;
				throw __Exception;
			}
		}
		else
		{
			Result = null;
		}
		
		return Result;
	}
	static ObnoRix.Base.TElSharedResource KnownSecurityHandlersSynchronizer;
	static ObnoRix.Base.ArrayList KnownSecurityHandlers;
	static boolean Initialized = false;
}
