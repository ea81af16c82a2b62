/*
 * Tests an FTP source by parsing the host and port from the URL, connecting, and returning the
 * outcome of the login. The client is disconnected in `finally` whether the login succeeds or not.
 * I/O errors, and commons-net classes missing at runtime, are reported as `OdinServiceException`.
 */
package com.elrotec.base.support.connect;

import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.common.exception.OdinServiceException;

import java.io.IOException;

import javax.validation.Valid;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdinFtpConnectSupport implements OdinConnectSupport {

    private static final Logger log = LoggerFactory.getLogger(OdinFtpConnectSupport.class);

    @Override
    public boolean testConnect(@Valid ConnectParam param) throws OdinServiceException {
        try {
            FTPClient ftp = new FTPClient();
            Pair<String, Integer> hostAndPort = parseFtpHostAndPort(param.getUrl());
            try {
                ftp.connect(hostAndPort.getKey(), hostAndPort.getValue());
                // Rejected credentials return false rather than throwing.
                return ftp.login(param.getUsername(), param.getPassword());
            } finally {
                // An IOException thrown while disconnecting is caught by the outer handler, just
                // like a connect failure.
                ftp.disconnect();
            }
        }catch (IOException e){
            log.error("ftp连接失败", e);
            throw new OdinServiceException("ftp连接失败,原因：" + e.getMessage());
        }catch (NoClassDefFoundError e){
            log.error("ftp client创建失败，找不到class，请检查是否引入了apache commons-net 依赖包", e);
            throw new OdinServiceException("ftp初始化失败，请检查是否引入apache commons-net 依赖包,原因：" + e.getMessage());
        }
    }

    private Pair<String, Integer> parseFtpHostAndPort(String ftpUrl){
        ftpUrl = ftpUrl.replaceFirst("ftp://", "").split("/")[0];
        String[] ftpHostAndPort = ftpUrl.split(":");
        String host = ftpHostAndPort[0];
        //ftp port default 21
        int port = 21;
        if(ftpHostAndPort.length == 2){
            port = Integer.parseInt(ftpHostAndPort[1]);
        }
        return new Pair<>(host, port);
    }

}
