/*
 * Routes one inbound message through the component framework. It finds the configured channel,
 * gets the transaction from it, unpacks the request and service name, runs the matching Security
 * service and packs the reply according to the result status. Failures before a transaction exists
 * are packed by the channel, or yield null in the outer catch; later failures are packed by the
 * transaction as system errors. The sender type, transaction name, service name and status are
 * recorded on the Context along the way. The transaction name is pushed onto the log4j NDC, and
 * the finally block removes it.
 */
package com.renribex.framework.security.dispatcher;

import com.dc.eai.channel.Channel;
import com.dc.eai.channel.ChannelException;
import com.dc.eai.channel.Tran;
import com.dc.eai.channel.TranException;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.NormalDispatchConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.dispatch.Context;
import com.dc.eai.dispatch.Dispatch;
import com.dc.eai.dispatch.DispatchException;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.dc.exception.BaseException;
import com.dc.exception.SystemException;
import com.dc.util.StringUtils;
import com.renribex.framework.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.NDC;

public class SecurityDispatch implements Dispatch {
        
        /**
         * 日志处理
         */
        private static Log log = LogFactory.getLog(SecurityDispatch.class);
        
        /**
         * 核心调度配置
         */
        private NormalDispatchConfig config;
        
        /**
         * setConfig must be called first, because config is read on the first line. Returns a
         * packed response, an error package built by the channel or transaction, or null when an
         * exception reaches the outer catch before the transaction is known (e.g. no channel).
         */
        public Object doDispatch(Object data)
        {
            // This log call runs before the try, so an exception here skips both the outer catch
            // and the NDC cleanup in finally.
            if(log.isInfoEnabled()){
                log.info("核心调度["+config.getName()+"]开始");
              }
              
              // tran is declared outside the try so the outer catch can tell whether an error
              // package can still be built.
              Tran tran = null;
              try{
                Context context = Context.getInstance(); 
                Object response = null;
                
                String channelName = config.getChannel();
                printInfo("核心调度：渠道名称["+channelName+"]");
                
                ComponentManager componentManager = ComponentManagerGetter.getManager();
                boolean hasChannel = componentManager.containsComponent(channelName);
                if(!hasChannel){
                  // Thrown inside the outer try, so the final catch takes it. With no transaction
                  // yet, that catch logs it and returns null, and no error package is built.
                  DispatchException e =new DispatchException(config.getName(),"channel_not_found");
                  e.addScene("channel",channelName);
                  
                  throw e;
                }
                Channel channel = (Channel)ComponentManagerGetter.getManager().getComponent(channelName);
                // The sender system type recorded in the Context is the name from the channel's
                // own configuration.
                String senderSysType = channel.getConfig().getName();
                printInfo("核心调度：发送方系统类型["+senderSysType+"]");                
                context.setSenderSysType(senderSysType);

                try {
                        tran = channel.getTran(data);
                }catch (ChannelException ce) {
                  printError("核心调度：获取交易异常，组异常包返回",ce);
                  
                  // No transaction exists yet, so the channel builds the error response and the
                  // method returns early; finally still clears the NDC.
                  response = channel.processError(ce.errCode(), ce.getMessage());
                  
                  return response;
                }

                /**
                 * 交易压栈
                 */
                NDC.pop();
                // The pop drops the current top entry, if there is one, so that the transaction
                // name replaces it as the logging context.
                NDC.push(tran.getConfig().getName());

                /**
                 * 拆包获得请求报文对象和服务名称
                 */
                String serviceName = null;
                CompositeData request;
                try {
                   request = tran.unpack(data);
                   serviceName = tran.getServiceName();
                }catch(ChannelException te) {
                        printError("核心调度:渠道异常",te);
                        // A ChannelException during unpacking is answered by the channel, while a
                        // TranException is answered by the transaction's system-error packing.
                        response = channel.processError(te.errCode(), te.getMessage());
                        return response;                   
                } catch (TranException te) {
                        printError("核心调度：交易拆包异常，组异常包返回",te);
                        response = tran.packSystemError(te.errCode(), te.getMessage());
                        return response;
                }
                
                if(log.isInfoEnabled()){
                  log.info("核心调度：渠道交易["+tran.getConfig().getName()+"]");
                  log.info("核心调度：服务名["+serviceName+"]");
                }
                
                /**
                 * 保存上下文信息，准备记录日志
                 */
                context.setTranName(tran.getConfig().getName());
                // serviceName can still be null here if the transaction reports none; the lookup
                // below then decides between the two service_not_found paths.
                context.setServiceName(serviceName);
                
                /**
                 * 判断服务名称是否存在
                 */
                boolean hasService = componentManager.containsComponent(serviceName);
                     // 根据服务名调用服务
                     if(hasService){
                        // A component that is not a Security instance fails this cast, and the
                        // outer catch turns that into a service_unknow_exception system error.
                        Security service = (Security)componentManager.getComponent(serviceName);
                          // This branch covers a name that is registered but resolves to null; it
                          // is packed as service_not_found, like the unregistered case below.
                          if(service == null){
                                 DispatchException e =new DispatchException(config.getName(),"service_not_found");
                                 e.addScene("servcie",serviceName);

                                 printError("调度异常：",e);
                                 response = tran.packSystemError(e.errCode(), e.getMessage());
                          }else{   
                            // 调用服务，得到返回的对象
                            ServiceResult result = service.execute(request);
                            ServiceResultStatus status = result.status();
                            printDebug("核心调度：服务执行结果状态["+status+"]");

                            // The Context stores the status as its numeric value in text form, or
                            // null when the service gives no status.
                            context.setServiceStatus(status == null ? null : Integer.toString(status.getValue()));
                           
                            /***********************************************************
                             * * 服务返回结果处理 主要是组包*
                             *********************************************************/
                            try{
                               // 返回正确结果
                               if(ServiceResultStatus.SUCCESS.equals(status)) {
                                  // SUCCESS packs the output normally and ERROR packs it as a
                                  // business error; any other non-null status becomes a
                                  // service_execute_error carrying the status as a scene.
                                  response = tran.pack(result.getOutput());

                               }else if(ServiceResultStatus.ERROR.equals(status)){
                                  // 返回错误结果
                                  response = tran.packError(result.getOutput());

                                  /*****************************************************************/
                                  /* 此处为发生异常错误处理                                      */
                               }else if(null != status){// 其他状态，按服务执行错误组包
                                  Exception ex = result.exception();
                                  SystemException se = new SystemException("service_execute_error",ex);
                                  se.addScene("status",status);
                                  response = tran.packSystemError(se.errCode(),se.getMessage());
                                    
                               }else{
                                  // 状态为空，按未知异常组包
                                  Exception ex = result.exception();
                                  SystemException se = null;
                                  // A SystemException from the result is reused as it is, any
                                  // other exception is wrapped, and a missing exception gets a new
                                  // SystemException with a fixed scene text.
                                  if(ex != null){
                                    if(!(ex instanceof SystemException)){
                                      se = new SystemException("service_unknow_exception",ex);
                                      se.addScene("核心调度",ex);
                                    }else{
                                                se = (SystemException)ex;
                                    }
                                  }else{
                                    se = new SystemException("service_unknow_exception");
                                    se.addScene("核心调度","服务执行未知异常");
                                  }
                                    
                                  if(log.isErrorEnabled()) {
                                    log.error("核心调度：服务执行异常，组异常包返回",se);
                                  }
                                    
                                  response = tran.packSystemError(se.errCode(),se.getMessage());
                               }
                            } catch (TranException te) {
                              if(log.isErrorEnabled()) {
                                  log.error("核心调度：交易组包异常",te);
                               }
                               // If packSystemError fails here as well, the exception leaves this
                               // inner try, and the outer catch tries packing a system error once
                               // more.
                               response =tran.packSystemError(te.errCode(),te.getMessage());
                            } catch(Exception e){
                               // Other packing failures are logged and packed as a system error.
                               log.error("核心调度：交易组包未知异常",e);
                               // A BaseException keeps its own error code; any other exception is
                               // wrapped as service_unknow_exception, as the outer catch also
                               // does.
                               BaseException se = e instanceof BaseException ? (BaseException)e : new SystemException("service_unknow_exception",e);
                               response = tran.packSystemError(se.errCode(),se.getMessage());
                            }                   
                          }                              
               }else{	
                 // 没有在交易配置中，就找不着了。	
                 DispatchException e =new DispatchException(config.getName(),"service_not_found");
                 e.addScene("service", serviceName);
                 if(log.isErrorEnabled()) {
                   log.error("交易组包异常",e);
                 }
         			
                 // This is reached when the service name is not registered with the component
                 // manager at all.
                 response = tran.packSystemError(e.errCode(), e.getMessage());
               }                     

              if(log.isDebugEnabled()){
                // Byte responses are logged through StringUtils.bytesToString; anything else is
                // logged by string concatenation.
                if(response instanceof byte[]){
                    log.debug("返回响应报文为："+StringUtils.bytesToString((byte[])response));
                }else{
                  log.debug("返回响应报文为："+response);
                }
              }            
              if(log.isInfoEnabled()){
                 log.info("核心调度["+config.getName()+"]执行结束");
              }

                return response;
              }catch(Exception e){
                        // Any exception escaping the steps above is logged and packed as a system
                        // error; before the transaction is known, the caller gets null.
                        printError("核心调度异常",e);
                        BaseException se = e instanceof BaseException ? (BaseException)e : new SystemException("service_unknow_exception",e);
                        // For example, a missing channel leaves tran null, so the caller receives
                        // null instead of an error package.
                        return tran == null ? null : tran.packSystemError(se.errCode(),se.getMessage());
              }finally{
                         // NDC.remove runs after every return above, including the early error
                         // returns.
                         NDC.remove();
              }
        }
        /**
         * <p>方法说明: 设置配置 </p>
         * <p>方法名称: setConfig </p>
         * @param config void
         */
        public void setConfig(NormalDispatchConfig config) {
                        // Must be called before doDispatch, which reads the channel name and
                        // dispatch name from this config.
                        this.config = config;
        }  
        
        
        /**
         * 打印debug消息
         * @param debug
         */
        private void printDebug(String debug){
          // The three print helpers log only when their level is enabled; callers still build the
          // message string before the check.
          if(log.isDebugEnabled()) {
                   log.debug(debug);
        }
            }
        
        /**
         * 打印异常消息
         * @param error
         * @param e
         */
        private void printError(String error, Exception e){
          if(log.isErrorEnabled()) {
                   log.error(error,e);
        }
            }
        
        /**
         * 打印info消息
         * @param info
         */
        private void printInfo(String info){
          if(log.isInfoEnabled()) {
                   log.info(info);
        }
            }
}
