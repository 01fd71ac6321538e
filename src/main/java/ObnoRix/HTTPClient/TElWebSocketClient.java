/*
 * Drives the client end of a WebSocket connection over an SSL client control, which both
 * constructors set it to own. Outgoing frames and close requests are forwarded to that control,
 * and dataAvailable passes its data-ready notification to it. getClient enforces that the control
 * is a TElSSLClient. Each received message is checked for masking and for a license allowing HTTP
 * use before the inherited handling runs. The create overloads build instances through a by-name
 * factory lookup, and createWebSocketKey produces a random handshake key.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.HTTPCommon.EElWebSocketException;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.HTTPCommon.TElWebSocketMessage;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElSSLClass;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElWebSocketClient extends TElWebSocketBase {
   static {
      fpc_init_typed_consts_helper();
   }

   protected final TElSSLClient getClient() {
      TElSSLClient result = null;
      // intDoSend, intCloseControl and dataAvailable all go through here, so a control of any
      // other type fails on first use.
      if (!(super.FControl instanceof TElSSLClient)) {
         throw new EElWebSocketException("Wrong control type. Must be an instance of TElSSLClient.");
      } else {
         result = (TElSSLClient)super.FControl;
         return result;
      }
   }

   protected void optionNotFound() {
      throw new EElWebSocketException("Server requested unsupported protocol or extension");
   }

   @Override
   protected void processMsg(TElWebSocketMessage Msg) {
      // In mode 0, which both constructors set, a masked incoming frame closes the connection with
      // 1002, the WebSocket protocol-error status, because servers must not mask frames sent to
      // clients.
      if (this.getMode() == 0 && Msg.getMask()) {
         this.doCloseConnection(false, 1002);
      } else {
         // The license is checked for every message, and either of the two HTTP license types is
         // enough.
         SBUtils.checkLicenseKey();
         if (SBUtils.getLicense().contains(TSBLicenseType.ltHTTPC) || SBUtils.getLicense().contains(TSBLicenseType.ltHTTPS)) {
            super.processMsg(Msg);
         } else {
            throw new EElLicenseError(
               "Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use."
            );
         }
      }
   }

   protected void intDoSend(byte[] Buffer) {
      this.getClient().sendData(Buffer);
   }

   protected void intCloseControl(boolean Silent) {
      this.getClient().close(Silent);
   }

   public TElWebSocketClient() {
      // Mode 0 and control ownership are set after the inherited constructor, overriding whatever
      // it chose.
      this.setMode(0);
      this.setOwnControl(true);
   }

   public TElWebSocketClient(TElSSLClass Control) {
      super(Control);
      this.setMode(0);
      this.setOwnControl(true);
   }

   /**
    * Forwards a data-ready notification to the SSL control so it reads the pending data.
    */
   public final void dataAvailable() {
      this.getClient().dataAvailable();
   }

   public static String createWebSocketKey(Class<? extends TElWebSocketClient> ClassRef) {
      String result = "";
      byte[] Buf = new byte[0];
      result = "";
      // Sixteen random bytes, the nonce size the WebSocket handshake key uses, are Base64-encoded
      // into the result.
      Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[16], false, true);
      SBRandom.sbRndGenerate(Buf, Buf != null ? Buf.length : 0);
      result = SBEncoding.base64EncodeArray(Buf, false);
      byte[][] bs = new byte[][]{new byte[0]};
      byte[][] bufHolder = bs;
      bufHolder[0] = Buf;
      SBUtils.releaseArray(bufHolder);
      Buf = bufHolder[0];
      return result;
   }

   /**
    * The factory that the no-control create reaches by name; it builds a plain TElWebSocketClient
    * whatever class reference is passed.
    */
   public static TElWebSocketClient create__fpcvirtualclassmethod__(Class<? extends TElWebSocketClient> ClassRef) {
      TElWebSocketClient result = null;
      result = new TElWebSocketClient();
      return result;
   }

   // Dispatches by name to the class reference's create__fpcvirtualclassmethod__.
   public static TElWebSocketClient create(Class<? extends TElWebSocketClient> ClassRef) {
      CreateNoArgProcVar pv = new CreateNoArgProcVar();
      // The temporary proc var is deep-copied into pv, which is then invoked with no arguments.
      new CreateNoArgProcVar(ClassRef, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
      return pv.invoke();
   }

   public static TElWebSocketClient create__fpcvirtualclassmethod__(Class<? extends TElWebSocketClient> ClassRef, TElSSLClass Control) {
      TElWebSocketClient result = null;
      result = new TElWebSocketClient(Control);
      return result;
   }

   /**
    * Like the no-control create, but the lookup includes TElSSLClass among the parameter types and
    * passes Control through.
    */
   public static TElWebSocketClient create(Class<? extends TElWebSocketClient> ClassRef, TElSSLClass Control) {
      CreateControlProcVar pv = new CreateControlProcVar();
      new CreateControlProcVar(ClassRef, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElSSLClass.class}).fpcDeepCopy(pv);
      return pv.invoke(Control);
   }

   public static void fpc_init_typed_consts_helper() {
   }

   /**
    * Typed wrapper that invokes the looked-up factory with a control and casts the result.
    */
   private static final class CreateControlProcVar extends FpcBaseProcVarType {
      public CreateControlProcVar(Object owner, String methodName, Class[] methodParams) {
         super(owner, methodName, methodParams);
      }

      public CreateControlProcVar(TMethod pv) {
         super(pv);
      }

      public CreateControlProcVar() {
      }

      public final TElWebSocketClient invoke(TElSSLClass Control) {
         TElWebSocketClient result = null;
         result = (TElWebSocketClient)this.invokeObjectFunc(new Object[]{Control});
         return result;
      }
   }

   /**
    * Same wrapper for the factory that takes no control.
    */
   private static final class CreateNoArgProcVar extends FpcBaseProcVarType {
      public CreateNoArgProcVar(Object owner, String methodName, Class[] methodParams) {
         super(owner, methodName, methodParams);
      }

      public CreateNoArgProcVar(TMethod pv) {
         super(pv);
      }

      public CreateNoArgProcVar() {
      }

      public final TElWebSocketClient invoke() {
         TElWebSocketClient result = null;
         result = (TElWebSocketClient)this.invokeObjectFunc(new Object[0]);
         return result;
      }
   }
}
