/*
 * Tests an SFTP source with JSch. It opens a password session with host key checking turned off
 * and a 60-second timeout, then opens and connects an "sftp" channel, returning true once both
 * succeed. JSch failures become a message chosen by matching the text of their cause: unknown
 * host, port out of range or refused connection, or a generic message when there is no cause. The
 * session is disconnected in `finally` on every path once it exists.
 */
package com.elrotec.base.support.connect;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.common.exception.OdinServiceException;

import java.util.Properties;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdinSftpConnectSupport implements OdinConnectSupport {

    private static final Logger log = LoggerFactory.getLogger(OdinSftpConnectSupport.class);

    @Override
    public boolean testConnect(@Valid ConnectParam param) throws OdinServiceException {
        JSch jsch = new JSch();
        String username = param.getUsername();
        String password = param.getPassword();
        //从 URL 里解析 host
        Pair<String, Integer> hostAndPort = parseSftpHostAndPort(param.getUrl());
        String host = hostAndPort.getKey();
        Integer port = hostAndPort.getValue();
        Session session = null;
        try {
            session = jsch.getSession(username, host, port);
            if(session == null) {
                throw new OdinServiceException("创建ftp连接this.session失败,无法通过sftp与服务器建立链接，请检查主机名和用户名是否正确.");
            }
            session.setPassword(password);
            Properties config = new Properties();
            // Host keys are not checked against a known-hosts list, so a host not seen before
            // connects without a prompt.
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            // Socket timeout in milliseconds, here 60 seconds.
            session.setTimeout(60000);
            session.connect();
            // Opening and connecting the channel confirms that the SFTP subsystem works, not only
            // the SSH login.
            ChannelSftp channelSftp = (ChannelSftp)session.openChannel("sftp");
            channelSftp.connect();
            return true;
        }catch (JSchException e){
            // If the cause is present but matches none of the patterns below, the exception is
            // thrown with this empty message.
            String message = "";
            if(null != e.getCause()){
                String cause = e.getCause().toString();
                // The cause's full `toString()` is compared. For example, an unresolved host "abc"
                // gives "java.net.UnknownHostException: abc".
                String unknownHostException = "java.net.UnknownHostException: " + host;
                String illegalArgumentException = "java.lang.IllegalArgumentException: port out of range:" + port;
                String wrongPort = "java.net.ConnectException: Connection refused";
                if (unknownHostException.equals(cause)) {
                    message = String.format("请确认ftp服务器地址是否正确，无法连接到地址为: [%s] 的ftp服务器, errorMessage:%s", host, e.getMessage());
                } else if (illegalArgumentException.equals(cause) || wrongPort.equals(cause)) {
                    message = String.format("请确认连接ftp服务器端口是否正确，错误的端口: [%s], errorMessage:%s", port, e.getMessage());
                }
            } else {
                // With no cause, the message lists the host, port and username used.
                message = String.format("与ftp服务器建立连接失败,请检查主机、用户名、密码是否正确, host:%s, port:%s, username:%s, errorMessage:%s", host, port, username, e.getMessage());
            }
            log.error(message, e);
            throw new OdinServiceException(message);
        }catch (NoClassDefFoundError e){
            log.error("ftp client创建失败，找不到class，请检查是否引入了com.jcraft jsch 依赖包", e);
            throw new OdinServiceException("sftp初始化失败，请检查是否引入com.jcraft jsch 依赖包,原因：" + e.getMessage());
        } finally {
            //断开会话，其通道随之断开
            if (session != null) {
                session.disconnect();
            }
        }
    }

    private Pair<String, Integer> parseSftpHostAndPort(String ftpUrl){
        ftpUrl = ftpUrl.replaceFirst("sftp://", "").split("/")[0];
        String[] ftpHostAndPort = ftpUrl.split(":");
        String host = ftpHostAndPort[0];
        //sftp port default 22
        int port = 22;
        if(ftpHostAndPort.length == 2){
            port = Integer.parseInt(ftpHostAndPort[1]);
        }
        return new Pair<>(host, port);
    }

}
