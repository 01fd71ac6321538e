/*
 * Gets timestamp replies by posting a request, built by the base TSP client, to a configured URL
 * through an HTTPS client supplied by the caller. The class borrows that client: it attaches an
 * output stream only for the duration of a call and never frees the client. timestamp checks the
 * configuration, posts the request, then checks the status and Content-Type before handing the
 * body to processReply and matchTSPRequirements. Failures go to doTSPError, and non-200 statuses
 * also go to the optional OnHTTPError handler.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPCommon.TElHTTPParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElHTTPTSPClient extends TElCustomTSPClient {
	protected TElHTTPSClient FHTTPClient;
	protected String FURL;
	protected TSBHTTPTSPErrorEvent FOnHTTPError = new TSBHTTPTSPErrorEvent();

	static {
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * The handler is called only when one is assigned, that is, when its method code is non-null.
	 */
	protected final void doHTTPError(int ResponseCode) {
		if (this.FOnHTTPError.method.code != null) {
			this.FOnHTTPError.invoke(this, ResponseCode);
		}
	}

	/**
	 * Only the reference is replaced; the previous client is not freed.
	 */
	public final void setHTTPClient(TElHTTPSClient Value) {
		if (this.FHTTPClient != Value) {
			this.FHTTPClient = Value;
		}
	}

	public TElHTTPTSPClient() {
		this.FURL = "";
	}

	/**
	 * Drops the client reference without freeing it, because the caller owns the client.
	 */
	@Override
	public void Destroy() {
		(this.FURL) = "";
		(this.FHTTPClient) = ((TElHTTPSClient) (null));
		super.Destroy();
	}

	/**
	 * Returns 0 or an error code that has already been passed to doTSPError. It needs a URL, an
	 * HTTP client and a nonzero hash algorithm.
	 */
	public int timestamp(byte[] HashedData, TElTSPReply Reply) {
		byte[] Request = new byte[0];
		String CT = "";
		int result = 0;
		TElMemoryStream ReplyStream = null;
		int Idx = 0;
		int RespCode = 0;
		// Reply is preset so that every early return leaves it in a defined state with an empty
		// CMS.
		Reply.ServerResult = 2;
		Reply.FailureInfo = 25;
		Reply.ReplyCMS = new byte[0];

		// A null URL counts as empty. This can happen after the Owner constructor, because only
		// the no-argument constructor sets FURL.
		if (((this.getURL() != null ? this.getURL().length() : 0) == 0)
				|| (this.FHTTPClient == null)) {
			result = 83971;
			((TElCustomTSPClient) this).doTSPError(result);
			return result;
		}
		if (super.FHashAlgorithm == 0) {
			result = 83971;
			((TElCustomTSPClient) this).doTSPError(result);
			return result;
		}

		byte[][] tempRef_Request = new byte[1][];
		system.fpc_initialize_array_dynarr(tempRef_Request, 0);
		tempRef_Request[0] = Request;
		((TElCustomTSPClient) this).createRequest(HashedData, tempRef_Request);
		Request = tempRef_Request[0];

		ReplyStream = new TElMemoryStream();

		// The finally block also runs on every early return inside try, so the stream is always
		// freed and detached.
		try {
			((TElHTTPParams) (this.FHTTPClient.getRequestParameters()))
					.setContentType("application/timestamp-query");
			this.FHTTPClient.setOutputStream((TElStream) ReplyStream);
			RespCode = this.FHTTPClient.post(this.FURL, Request);
			// Any status other than 200, other 2xx codes included, is reported to both handlers.
			if (RespCode != 200) {
				this.doHTTPError(RespCode);
				result = 83970;
				((TElCustomTSPClient) this).doTSPError(result);
				return result;
			}

			CT = this.FHTTPClient.getHeaderByName(
					this.FHTTPClient.getResponseHeaders(), "Content-Type");
			// Cuts off parameters, so "application/timestamp-reply; charset=binary" is compared as
			// "application/timestamp-reply".
			Idx = SBStrUtils.stringIndexOf(CT, ';');
			if (Idx >= 1) {
				CT = SBStrUtils.stringSubstring(CT, 1, Idx - 1);
			}

			// The match ignores case through upperCase. An empty value matches none of the five
			// accepted types and is rejected.
			if ((system.fpc_unicodestr_compare_equal(
					SBStrUtils.upperCase(CT),
					"APPLICATION/TIMESTAMP-REPLY") != 0)
					&& (system.fpc_unicodestr_compare_equal(
							SBStrUtils.upperCase(CT),
							"APPLICATION/TIMESTAMP-RESPONSE") != 0)
					&& (system.fpc_unicodestr_compare_equal(
							SBStrUtils.upperCase(CT),
							"APPLICATION/TIMESTAMP-QUERY") != 0)
					&& (system.fpc_unicodestr_compare_equal(
							SBStrUtils.upperCase(CT),
							"APPLICATION/OCTET-STREAM") != 0)
					&& (system.fpc_unicodestr_compare_equal(
							SBStrUtils.upperCase(CT),
							"APPLICATION/TIMESTAMP-RESULT") != 0)) {
				result = 83973;
				((TElCustomTSPClient) this).doTSPError(result);
				return result;
			}

			// The request buffer is reused to hold the reply body, sized to the stream's length.
			Request = (byte[]) system
					.fpc_setlength_dynarr_generic(
							Request,
							new byte[(int) ReplyStream.getLength()],
							false, true);
			if ((Request != null ? Request.length : 0) == 0) {
				result = 83973;
				((TElCustomTSPClient) this).doTSPError(result);
				return result;
			}

			ReplyStream.setPosition(0);
			ReplyStream.read(Request, 0, Request != null ? Request.length : 0);

			int[] tempVar_Reply_ServerResult = new int[1];
			int[] tempVar_Reply_FailureInfo = new int[1];
			byte[][] tempRef_Reply_ReplyCMS = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_Reply_ReplyCMS, 0);
			result = ((TElCustomTSPClient) this).processReply(Request,
					tempVar_Reply_ServerResult, tempVar_Reply_FailureInfo,
					tempRef_Reply_ReplyCMS);
			Reply.ReplyCMS = tempRef_Reply_ReplyCMS[0];
			Reply.ServerResult = tempVar_Reply_ServerResult[0];
			Reply.FailureInfo = tempVar_Reply_FailureInfo[0];

			// If parsing succeeds but the server result is, for example, 2, result stays 0 and the
			// caller must inspect Reply.ServerResult.
			if ((result == 0)
					&& ((Reply.ServerResult == 0) || (Reply.ServerResult == 1))) {
				result = ((TElCustomTSPClient) this).matchTSPRequirements(
						HashedData);
			}

			if (result != 0) {
				((TElCustomTSPClient) this).doTSPError(result);
			}
		} finally {
			SBUtils.freeAndNil(new Object[] { ReplyStream });
			// Detaching stops the borrowed client from keeping the freed stream for its next
			// request.
			this.FHTTPClient.setOutputStream((TElStream) null);
			byte[][] tempRef_Request_2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_Request_2, 0);
			tempRef_Request_2[0] = Request;
			SBUtils.releaseArray(tempRef_Request_2);
			Request = tempRef_Request_2[0];
			CT = "";
		}
		return result;
	}

	public TElHTTPSClient getHTTPClient() {
		TElHTTPSClient result = null;
		result = this.FHTTPClient;
		return result;
	}

	public String getURL() {
		String result = "";
		result = this.FURL;
		return result;
	}

	public void setURL(String Value) {
		(this.FURL) = Value;
	}

	/**
	 * Returns a copy, so changing it does not alter the registered handler.
	 */
	public TSBHTTPTSPErrorEvent getOnHTTPError() {
		TSBHTTPTSPErrorEvent result = new TSBHTTPTSPErrorEvent();
		((FpcBaseProcVarType) this.FOnHTTPError).fpcDeepCopy(result);
		return result;
	}

	public void setOnHTTPError(TSBHTTPTSPErrorEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(this.FOnHTTPError);
	}

	public TElHTTPTSPClient(TSBBaseObject Owner) {
		super(Owner);
	}

	/**
	 * Always uses the no-argument constructor, whatever cls is passed.
	 */
	public static TElHTTPTSPClient create__fpcvirtualclassmethod__(
			Class<? extends TElHTTPTSPClient> cls) {
		TElHTTPTSPClient result = null;
		result = new TElHTTPTSPClient();
		return result;
	}

	/**
	 * create__fpcvirtualclassmethod__ is looked up by name on cls, so renaming it breaks this
	 * call.
	 */
	public static TElHTTPTSPClient create(Class<? extends TElHTTPTSPClient> cls) {
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();

		// Dispatches to the virtual class constructor by reflection
		Class[] procDef = new Class[] { Class.class };
		new VirtualClassMethodProcVar(cls,
				"create__fpcvirtualclassmethod__", procDef).fpcDeepCopy(pv);

		TElHTTPTSPClient result = pv.invoke();
		return result;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	private static final class VirtualClassMethodProcVar extends
			FpcBaseProcVarType {
		public VirtualClassMethodProcVar(Object inst,
				String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodProcVar() {
		}

		public final TElHTTPTSPClient invoke() {
			TElHTTPTSPClient result = null;
			result = (TElHTTPTSPClient) this
					.invokeObjectFunc(new Object[0]);
			return result;
		}
	}
}
