/*
 * Installs a server package into a chosen directory on Linux. main parses the command-line flags
 * into Arguments and hands them to InstallerRunner, which runs a fixed sequence of pluggable
 * steps. The steps check the arguments and target directory, copy the bundled resources listed in
 * a digests resource, write base.xml and shutdown.xml as UTF-8 with a byte order mark, write an
 * index.html under documentRoot, and finally write startup.sh and shutdown.sh and mark them
 * executable. The steps report through a Messenger and open files through a shared FileCreator
 * that yields OutputFile objects. Their outcome is tracked in the single static exitCode, which
 * the steps reset on entry and which the runner overwrites with its own code when a step fails.
 */
package inst.refactedclasses;

import inst.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Holds the shared exit code, the command-line flag constants and the two XML templates; the
 * nested types implement the installation steps and the values they pass to each other.
 */
public class Installer{
   /**
    * Result code shared by every step in the JVM. Steps set it to zero on entry and to a
    * step-specific code on failure. InstallerRunner.run then replaces it with its own code, so
    * after a failed check it holds 9010 rather than the checker's 1030. An exception caught in run
    * leaves whatever value the failing step last set.
    */
   private static int exitCode;
   public static final int BUFFER_LIMIT = 8;
   /**
    * Flag whose value after '=' is the path of the java executable that is written into both
    * scripts; Arguments matches it as a prefix.
    */
   public static final String JAVA_PROG_PATH_FLAG = "--JavaProgPa"+new String(new char[]{'t','h'});
   /**
    * Release label; it is used only to build the installer jar name shown in the usage text.
    */
   public static final String VERSION = "qhs3"+new String(new char[]{'.','3'});
   /**
    * Flag whose value after '=' is the installation directory; Arguments strips one trailing
    * separator from that value.
    */
   public static final String INST_PATH_FLAG = "--InstP"+new String(new char[]{'a','t','h'});
   public static final String SHORTCUT_FAILED_MESSAGE = "不能创建快捷方式。";
   public static final String CREATING_SHORTCUT_MESSAGE = "正在创建快捷方式...";
   /**
    * Flag that makes main print usage, or makes the checker print usage and fail with 1010.
    */
   public static final String HELP_FLAG = "--Hel"+new String(new char[]{'p'});
   /**
    * Computed once at class load from the OS name system property, compared case-insensitively.
    * main stops before parsing any argument when it is true, and run forwards it to the checker,
    * where it skips the java path checks.
    */
   public static final boolean IS_WINDOWS = System.getProperty("o"+new String(new char[]{'s','.'})+"n"+new String(new char[]{'a','m','e'})).toLowerCase().indexOf("w"+new String(new char[]{'i','n','d','o','w','s'}).toLowerCase())>=0;
   /**
    * Reads a whole file into memory. Any failure, such as a missing file, a denied permission or
    * an I/O error, is swallowed and yields null, which callers must treat as having no content.
    */
   public static byte[] readFileBytes(String filePath)
   {
      byte[] fileData = null;
      
      try {
         fileData = Files.readAllBytes(Paths.get(filePath));
      }
      catch(Exception e) {
      
      }
      
      return fileData;
   }
   
   /**
    * Reports the code left by the last step; read it after run returns false to learn which stage
    * failed.
    */
   public static int getExitCode()
   {
      return exitCode;
   }
   
   /**
    * Called at the start of the steps so the code reflects only the step now running.
    */
   private static void resetExitCode()
   {
      exitCode = 0;
   }
   
   /**
    * Builds the shutdown.xml text with CRLF line endings. It enables the local shutdown listener
    * on port 15000 with a fixed password digest. instPath appears only inside the XML comment that
    * shows how to call shutdown.sh, so it does not change any setting.
    */
   public static String getShutdownConfigXml(
         String instPath
   )
   {
      return "<Config>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"      Enabled元素值说明是否开通qhs的Shutdown功能，Shutdown功能用于终止qhs的运行。\r\n"
            +"   -->\r\n"
            +"   <Enabled>true</Enabled>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       Port元素值说明开通Shutdown功能时需要绑定的端口。如果Enabled值为true而且Port值为15000，\r\n"
            +"       在启动qhs的过程中，qhs创建服务器套接字并且把创建服务器套接字绑定到127.0.0.1:15000地址。\r\n"
            +"       用户可运行shutdown.sh脚本连接127.0.0.1:15000地址并且发送明文密码，从而终止qhs的运行。\r\n"
            +"       当然，用户也可以自主开发一个程序用于连接127.0.0.1:15000地址并且发送明文密码，从而终止qhs的运行。\r\n"
            +"       需要明确的是，Shutdown功能只接收本机程序发送的数据，而不接收网络上远程主机发送的数据。\r\n"
            +"   -->\r\n"
            +"   <Port>15000</Port>   \r\n"
            +"   \r\n"
            +"   <!--\r\n"
            +"       PasswordDigest元素值说明明文密码的消息摘要，消息摘要来自sha256sum命令输出的结果。如，\r\n"
            +"       在终端窗口输入以下命令：\r\n"
            +"       \r\n"
            +"       echo 123abc | sha256sum;\r\n"
            +"       1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d  -\r\n"
            +"       \r\n"
            +"       上面的123abc是明文密码，而1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d是消息摘要，\r\n"
            +"       PasswordDigest元素值可设置为1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d，\r\n"
            +"       PasswordDigest元素值的长度必须等于或大于20，如：1b8e84ccf80aae39e1ca。需要终止qhs的运行时，\r\n"
            +"       可以在终端窗口运行shutdown.sh脚本并且把123abc作为参数： \r\n"
            +"      \r\n"
            +"      "+instPath+File.separatorChar+"shutdown.sh 123abc;\r\n"
            +"      \r\n"
            +"       也可以在终端窗口输入以下telnet命令以后再输入123abc并按回车键：\r\n"
            +"       \r\n"
            +"       telnet 127.0.0.1 15000;    \r\n"
            +"   -->\r\n"
            +"   <PasswordDigest>1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d</PasswordDigest>\r\n"
            +"</Config>\r\n";
   }

   public static String getBaseConfigXml(
         String docRootPath,
         String keyStorePath,
         String keyStorePassword
   )
   {
      return "<!--\r\n"
            +"    本文件存放基本配置。\r\n"
            +"-->\r\n"
            +"\r\n"
            +"<Config>\r\n"
            +"   <!--DocumentRoot元素值说明文档根目录-->\r\n"
            +"   <DocumentRoot>"+docRootPath+"</DocumentRoot>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       SSLServerSocket元素说明要创建的、使用TLS协议的服务器套接字，服务器套接字用于接收来自浏览器的http连接\r\n"
            +"       (换句话即说qhs接收到来自浏览器的http连接)。\r\n"
            +"       SSLServerSocket元素及其包含的内容是可以复制的。复制后的SSLServerSocket元素内部的Address、Port等\r\n"
            +"       子元素应说明不同的地址、端口号。\r\n"
            +"   -->\r\n"
            +"   <SSLServerSocket>\r\n"
            +"      <!--Created元素值说明是否创建服务器套接字。-->\r\n"
            +"      <Created>true</Created>\r\n"
            +"      <!--Address元素值说明服务器套接字要绑定的网卡地址。-->\r\n"
            +"      <Address>127.0.0.1</Address>\r\n"
            +"      <!--Port元素值说明服务器套接字要绑定的端口号。-->\r\n"
            +"      <Port>10000</Port>\r\n"
            +"      <!--Backlog元素值说明正在排队的、有待服务器套接字接收的连接的允许最大个数。-->\r\n"
            +"      <Backlog>200</Backlog>\r\n"
            +"      <!--Timeout元素值说明连接的接收超时（单位为毫秒）。-->\r\n"
            +"      <Timeout>200</Timeout>\r\n"
            +"      <!--\r\n"
            +"          SleepTime元素值说明http连接的最长睡眠时间（单位为毫秒）。超过最长睡眠时间，qhs就关闭http连接。\r\n"
            +"          以下情况让http连接进入睡眠：\r\n"
            +"          (1)、qhs接收到来自浏览器的http连接后，不能从http连接上接收http请求或ws请求，http连接就立即进入睡眠。\r\n"
            +"          (2)、qhs在http连接上发送http答复或ws答复给浏览器以后，不能从http连接上接收http请求或ws请求，http连接就立即进入睡眠。\r\n"
            +"      -->\r\n"
            +"      <SleepTime>300000</SleepTime>\r\n"
            +"      <!--KeyStore元素值说明密钥库(keystore)文件的路径。-->\r\n"
            +"      <KeyStore>"+keyStorePath+"</KeyStore>\r\n"
            +"      <!--Password元素值说明解密密钥库文件的密码。-->\r\n"
            +"      <Password>"+keyStorePassword+"</Password>\r\n"
            +"      <!--AuthClient元素值说明是否要验证浏览器用户的身份。-->\r\n"
            +"      <AuthClient>false</AuthClient>\r\n"
            +"      <!--ConnectionMaxCount元素值说明服务器套接字接收的http连接的允许最大个数(即http连接的最大并发数)。-->\r\n"
            +"      <ConnectionMaxCount>30</ConnectionMaxCount>\r\n"
            +"      <!--RequestMaxTimes元素值说明一个http连接接收http请求的允许最大次数(ws请求不计入)。-->\r\n"
            +"      <RequestMaxTimes>100</RequestMaxTimes>\r\n"
            +"   </SSLServerSocket>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       ServerSocket元素说明要创建的服务器套接字，服务器套接字用于接收来自客户端的http连接。\r\n"
            +"       这里的服务器套接字接收的http连接与客户端进行明文通信(没有TLS加密解密操作)。\r\n"
            +"       目前，浏览器不支持与qhs进行明文通信，ServerSocket元素通常结合SocketChannelRW功能而使用。\r\n"
            +"\r\n"
            +"       ServerSocket元素及其包含的内容是可以复制的。复制后的ServerSocket元素内部的Address、Port等\r\n"
            +"       子元素应说明不同的地址、端口号。\r\n"
            +"\r\n"
            +"       本元素启动的网络功能只存在于付费的qhs实例而不存在于免费的qhs实例。\r\n"
            +"   -->\r\n"
            +"   <ServerSocket>\r\n"
            +"      <!--Created元素值说明是否创建服务器套接字。-->\r\n"
            +"      <Created>false</Created>\r\n"
            +"      <!--Address元素值说明服务器套接字要绑定(bind)的网卡地址。-->\r\n"
            +"      <Address>127.0.0.1</Address>\r\n"
            +"      <!--Port元素值说明服务器套接字要绑定的端口号。-->\r\n"
            +"      <Port>9000</Port>\r\n"
            +"      <!--Backlog元素值说明正在排队的、有待服务器套接字接收的连接的允许最大个数。-->\r\n"
            +"      <Backlog>200</Backlog>\r\n"
            +"      <!--Timeout元素值说明http连接的接收超时（单位为毫秒）。-->\r\n"
            +"      <Timeout>200</Timeout>\r\n"
            +"      <!--SleepTime元素值说明连接的最长睡眠时间。其余的说明见关于“SSLServerSocket > SleepTime”元素的说明。-->\r\n"
            +"      <SleepTime>300000</SleepTime>\r\n"
            +"      <!--ConnectionMaxCount元素值说明服务器套接字接收的http连接的允许最大个数(即http连接的最大并发数)。-->\r\n"
            +"      <ConnectionMaxCount>30</ConnectionMaxCount>\r\n"
            +"      <!--RequestMaxTimes元素值说明一个http连接接收http请求的允许最大次数(ws请求不计入)。-->\r\n"
            +"      <RequestMaxTimes>100</RequestMaxTimes>\r\n"
            +"   </ServerSocket>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       SingleThreadModel元素值说明qhs是否以单线程模型运行。\r\n"
            +"       SingleThreadModel元素值等于true表示qhs以单线程模型运行。在单线程模型，qhs把所有事务(例如：\r\n"
            +"       接收http请求、分析http请求、构建http答复、发送http答复、接收ws请求、发送ws答复、URL重写、\r\n"
            +"       调用服务模块等等)放在同一个线程执行。在单线程模型，在qhs运行的过程中，只要用户代码及其引用\r\n"
            +"       的jar包不直接或者间接地另创建线程，就可以避免出现线程锁死锁、跨线程数据灵异等问题。另外，\r\n"
            +"       在单线程模型，因为不出现线程锁的竞争调用，qhs的运行速度得到大幅提升。\r\n"
            +"\r\n"
            +"       SingleThreadModel元素值等于false表示qhs以多线程模型运行。\r\n"
            +"\r\n"
            +"       单线程模型只存在于付费的qhs实例，免费的qhs实例不具有单线程模型。\r\n"
            +"   -->\r\n"
            +"   <SingleThreadModel>false</SingleThreadModel>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       HTTPProcThreadCount元素值说明要创建的http处理线程的个数。一个http处理线程负责\r\n"
            +"       分析http请求、构建http答复、发送http答复、调用HTTP服务模块、调用WS服务模块等事务。\r\n"
            +"\r\n"
            +"       只有SingleThreadModel元素值等于false，HTTPProcThreadCount元素值才有效。\r\n"
            +"   -->\r\n"
            +"   <HTTPProcThreadCount>5</HTTPProcThreadCount>\r\n"
            +"\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       ReceivingThreadCount元素值说明要创建的接收线程的个数。接收线程负责接收来自浏览器的请求，并且把\r\n"
            +"       请求传递给http处理线程。一个接收线程专注于从一个http连接接收数据。若存在多个http连接，这些http连接被\r\n"
            +"       分配到不同的接收线程。\r\n"
            +"\r\n"
            +"       只有SingleThreadModel元素值等于false，ReceivingThreadCount元素值才有效。\r\n"
            +"   -->\r\n"
            +"   <ReceivingThreadCount>3</ReceivingThreadCount>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       ConcurrentRequestMaxCount元素值说明并发传输的请求的允许最大个数。请求包括有http请求及ws请求。\r\n"
            +"       http请求是指浏览器为访问静态资源文件(如：html文件)或http服务模块而生成的请求。\r\n"
            +"       ws请求是指浏览器调用JavaScript的WebSocket.send()方法而生成的请求。\r\n"
            +"       浏览器把多个请求的并发传输转换为多个流(Stream)的并发传输，最终把流数据发送给qhs。\r\n"
            +"\r\n"
            +"       流数据发送给qhs时，如果并发传输的请求的个数大于ConcurrentRequestMaxCount元素值，qhs就关闭http连接。\r\n"
            +"\r\n"
            +"       ConcurrentRequestMaxCount元素值也提示了qhs在一个http处理线程创建相应个数的缓存区用于存放http请求(1个\r\n"
            +"       最初形态的http请求由1个HeaderBlock部件以及1个可选的PayloadBody部件组成，两者尺寸的配置见本文件的HTTPRequest\r\n"
            +"       元素）以及ws请求，例如：ConcurrentRequestMaxCount元素值等于7，qhs在一个http处理线程创建7个用于存放HeaderBlock部件\r\n"
            +"       的缓存区以及7个用于存放PayloadBody部件的缓存区。\r\n"
            +"\r\n"
            +"       注意：ConcurrentRequestMaxCount元素值不是用于设置SETTINGS帧内部的SETTINGS_MAX_CONCURRENT_STREAMS参数值。\r\n"
            +"   -->\r\n"
            +"   <ConcurrentRequestMaxCount>4</ConcurrentRequestMaxCount>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       RequestDynamicTableMaxSize元素用于设置存放请求头域(request header field)的动态表(简称为请求动态表)的\r\n"
            +"       允许最大尺寸。请求头域存在于浏览器发送给qhs的http请求。请求动态表的尺寸由浏览器等客户端发起并确定。如果\r\n"
            +"       浏览器要求请求动态表的尺寸大于RequestDynamicTableMaxSize元素值，qhs就关闭http连接。一个请求动态表与一个\r\n"
            +"       http连接绑定。如果http连接的并发数(见本文件的ConnectionMaxCount元素值)为1234，则意味着要创建1234个请求动态表。\r\n"
            +"       创建1234个请求动态表的内存使用量是比较可观的，因此需要谨慎设置RequestDynamicTableMaxSize元素值。\r\n"
            +"   -->\r\n"
            +"   <RequestDynamicTableMaxSize>4k</RequestDynamicTableMaxSize>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       ResponseDynamicTableMaxSize元素用于设置存放答复头域(response header field)的动态表(简称为答复动态表)的\r\n"
            +"       允许最大尺寸。答复头域存在于qhs发送给浏览器的http答复。答复动态表的尺寸由qhs发起并确定。一个答复动态表与\r\n"
            +"       一个连接绑定。如果连接并发数(见本文件的ConnectionMaxCount元素值)为3259，则意味着要创建3259个答复动态表。\r\n"
            +"       创建3259个答复动态表的内存使用量是比较可观的，因此，需要谨慎设置ResponseDynamicTableMaxSize元素值。\r\n"
            +"   -->\r\n"
            +"   <ResponseDynamicTableMaxSize>4k</ResponseDynamicTableMaxSize>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       ReceivingFrameMaxSize元素值用于设置qhs接收数据帧的允许最大尺寸。\r\n"
            +"       在http连接建立初期，qhs在发送给浏览器的SETTINGS帧的内部增加SETTINGS_MAX_FRAME_SIZE参数，\r\n"
            +"       SETTINGS_MAX_FRAME_SIZE参数的值设置为ReceivingFrameMaxSize元素值。这样，\r\n"
            +"       提示了浏览器必须把发送给qhs的数据帧的尺寸限定在1至ReceivingFrameMaxSize元素值之间。\r\n"
            +"       不同的浏览器对SETTINGS_MAX_FRAME_SIZE参数值有不同的要求，例如:\r\n"
            +"       Firefox58浏览器要求SETTINGS_MAX_FRAME_SIZE参数值必须等于或大于16k，否则，关闭连接。\r\n"
            +"   -->\r\n"
            +"   <ReceivingFrameMaxSize>16k</ReceivingFrameMaxSize>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       SendingFrameMaxSize元素值用于尝试确定qhs发送给浏览器的数据帧的允许最大尺寸。\r\n"
            +"       qhs确定发送帧的允许最大尺寸的步骤：\r\n"
            +"       (1)、在http连接建立初期，如果浏览器发送给qhs的SETTINGS帧包含有SETTINGS_MAX_FRAME_SIZE参数，\r\n"
            +"            qhs就确定SETTINGS_MAX_FRAME_SIZE参数值作为发送帧的允许最大尺寸。\r\n"
            +"       (2)、在http连接建立初期，如果浏览器发送给qhs的SETTINGS帧不包含有SETTINGS_MAX_FRAME_SIZE参数，\r\n"
            +"            qhs就确定SendingFrameMaxSize元素值作为发送帧的允许最大尺寸。\r\n"
            +"\r\n"
            +"   -->\r\n"
            +"   <SendingFrameMaxSize>16k</SendingFrameMaxSize>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       SystemTray元素值说明是否在桌面创建系统驻留图标。\r\n"
            +"       在桌面创建系统驻留图标的情况只适合于旧操作系统桌面（如：UbuntuKylin16、CentOS6-GNOME桌面）,\r\n"
            +"       而不适合于最新的操作系统桌面（如：UbuntuKylin18、CentOS7-GNOME桌面、CentOS8-GNOME桌面），\r\n"
            +"       因为JDK11不适应最新的操作系统桌面。\r\n"
            +"   -->\r\n"
            +"   <SystemTray>false</SystemTray>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       HTTPRequest元素设置http请求的允许最大尺寸。\r\n"
            +"       1个http请求的最初形态由1个HeaderBlock部件以及1个可选的PayloadBody部件组成。\r\n"
            +"\r\n"
            +"       HTTPRequest元素的子元素值是内存敏感的，例如:\r\n"
            +"       (1)、ConcurrentRequestMaxCount元素值等于8。\r\n"
            +"       (2)、ReceivingThreadCount元素值等于5。\r\n"
            +"       (3)、HeaderBlockBufferSize元素值等于9k。\r\n"
            +"       (4)、PayloadBodyBufferSize元素值等于10k。\r\n"
            +"       qhs创建40(40=8*5)个缓存区，每个缓存区的尺寸等于9k个字节，每个缓存区用于存放1个HeaderBlock部件。\r\n"
            +"       qhs创建40(40=8*5)个缓存区，每个缓存区的尺寸等于10k个字节，每个缓存区用于存放1个PayloadBody部件。\r\n"
            +"       在启动qhs时抛出OutOfMemory异常，需要在startup.sh脚本增加-Xms等JVM运行选项并重新启动qhs。\r\n"
            +"   -->\r\n"
            +"   <HTTPRequest>\r\n"
            +"      <!--\r\n"
            +"          HeaderBlockBufferSize元素值说明存放HeaderBlock部件的缓存区的尺寸。\r\n"
            +"          HeaderBlock部件由一个以上的http请求头域构成。\r\n"
            +"      -->\r\n"
            +"      <HeaderBlockBufferSize>8k</HeaderBlockBufferSize>\r\n"
            +"      <!--\r\n"
            +"          PayloadBodyBufferSize元素值说明存放http请求的PayloadBody部件的缓存区尺寸。\r\n"
            +"          同时，本元素值也用于说明存放WebSocket帧的Payload部件的缓存区尺寸。\r\n"
            +"      -->\r\n"
            +"      <PayloadBodyBufferSize>10k</PayloadBodyBufferSize>\r\n"
            +"   </HTTPRequest>\r\n"
            +"\r\n"
            +"   <!--URIParser元素用于配置URI分析器。URI分析器既用于分析http请求内部的请求URI（Request-URI），也用于URL重写。-->\r\n"
            +"   <URIParser>\r\n"
            +"      <!--\r\n"
            +"          PathMaxLength元素值说明URI分析器能够容纳的、未转义（unescaped）的path部件的允许最大长度。\r\n"
            +"          URI、URL（URL是URI的子集）的内部可选的包含有path部件。\r\n"
            +"      -->\r\n"
            +"      <PathMaxLength>200</PathMaxLength>\r\n"
            +"      <!--\r\n"
            +"          QueryMaxLength元素值说明URI分析器能够容纳的、已转义(escaped)的query部件的允许最大长度。\r\n"
            +"          URI、URL的内部可选的包含有query部件。\r\n"
            +"      -->\r\n"
            +"      <QueryMaxLength>16k</QueryMaxLength>\r\n"
            +"   </URIParser>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       LogFile元素值说明存放日志信息的文件（简称为log文件）的路径。\r\n"
            +"       qhs尝试把各种配置、启动错误等信息写入到log文件。\r\n"
            +"   -->\r\n"
            +"   <LogFile>"+System.getProperty("user.home")+File.separatorChar+"qhs-log.txt</LogFile>\r\n"
            +"\r\n"
            +"   <!--\r\n"
            +"       LicenseServer元素说明lcs(即许可证服务器)的运行地址。本元素启动的网络功能只存在于付费的qhs实例而不存在于免费的qhs实例。\r\n"
            +"       在付费的qhs实例，在qhs与cls的运行过程中，qhs与cls两者交换各种许可数据。\r\n"
            +"   -->\r\n"
            +"   <LicenseServer>\r\n"
            +"      <!--Enabled元素值说明qhs是否连接到lcs。-->\r\n"
            +"      <Enabled>true</Enabled>\r\n"
            +"      <!--Address元素值说明lcs运行所在的地址。-->\r\n"
            +"      <Address>127.0.0.1</Address>\r\n"
            +"      <!--Port元素值说明lcs运行时所绑定的端口。-->\r\n"
            +"      <Port>30000</Port>\r\n"
            +"   </LicenseServer>\r\n"
            +"\r\n"
            +"</Config>\r\n";
   }
   
   /**
    * Scans backwards over trailing '0' characters and decides at the first other character: '_'
    * gives true and anything else gives false. For "ab_00" it skips two zeros, meets '_' and
    * returns true. For "a10" it skips one zero, meets '1' and returns false.
    */
   public static boolean endsWithUnderscoreAfterZeros(
         String composition
   )
   {
      char lastChar;
      
      for(int i=composition.length()-1;i>=0;i--) {
         lastChar = composition.charAt(i);
         
         if(lastChar=='_') {
            return true;
         }
         else if(lastChar!='0') {
            return false;
         }
      }
      
      // Reached only when every character is '0' or the string is empty, so "000" and "" both give
      // true.
      return true;
   }
   
   /**
    * Sets mode 751 (rwxr-x--x) on a script, so the owner can edit and run it, the group can read
    * and run it, and others can only run it. Any failure, including one on a file system without
    * POSIX permissions, is ignored, so a script may stay non-executable and no message is shown.
    */
   private static void setExecutable(String filePath)
   {
      try {
         Files.setPosixFilePermissions(Paths.get(filePath), EnumSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_EXECUTE
         ));
      }
      catch(Exception e) {
      
      }
   }
   
   /**
    * Entry point. It rejects Windows, parses the arguments, and starts the runner only when
    * exactly two arguments are given and the help flag is absent; otherwise it prints usage. It
    * does not check that the two arguments are the expected flags. For example, two unknown
    * arguments leave instPath null, so they fail in the checker and the run ends with 9010.
    */
   public static void main(String[] args)
   {
      if(IS_WINDOWS) {
         System.out.println("错误：本安装包只用于Linux操作系统。");
         
         return;
      }
      
      Arguments arguments = new Arguments(args);
      
      if(args.length == 2 && !arguments.helpRequested) {
         // Only the Arguments component is supplied, so every other step uses its default
         // implementation.
         new InstallerRunner(new String[]{ComponentKeys.ARGUMENTS},new Object[]{arguments}).run(IS_WINDOWS);
      }
      else {
         System.out.println("命令格式:java -jar "+VERSION+"-inst.jar "+INST_PATH_FLAG+"=安装目录 "+JAVA_PROG_PATH_FLAG+"=可执行程序java的绝对路径");
      }
   }
   
   /**
    * String keys that name the components a caller can pass to InstallerRunner. The constructor
    * compares them with equals, so a component is picked up only under the key that the
    * constructor checks for its type.
    */
   public static class ComponentKeys
   {
      public static final String DIRECTORY_CREATOR = "DirectoryCreato"+new String(new char[]{'r'});
      public static final String FILE_WRITER_CREATOR = "FileWriterCreato"+new String(new char[]{'r'});
      public static final String LINUX_SCRIPT_WRITER = "LinuxScriptWrite"+new String(new char[]{'r'});
      public static final String ARGUMENTS_CHECKER = "ArgumentsChecke"+new String(new char[]{'r'});
      public static final String MESSAGE_SHOWER = "MessageShowo"+new String(new char[]{'r'});
      public static final String BASE_CONFIG_FILE_WRITER = "BaseConfigFileWrite"+new String(new char[]{'r'});
      public static final String SHUTDOWN_CONFIG_FILE_WRITER = "ShutdownConfigFileWrite"+new String(new char[]{'r'});
      public static final String ARGUMENTS = "Argument"+new String(new char[]{'s'});
      public static final String SHORTCUT_CREATOR_LINUX = "ShortcutCreatorLinu"+new String(new char[]{'x'});
      public static final String SHORTCUT_CREATOR_WIN32 = "ShortcutCreatorWin3"+new String(new char[]{'2'});
      public static final String FILES_CREATOR = "FilesCreato"+new String(new char[]{'r'});
      public static final String INSTALLATION_FILES = "InstallationFile"+new String(new char[]{'s'});
      public static final String FIRST_PAGE_WRITER = "FirstPageWrite"+new String(new char[]{'r'});
   }
   
   /**
    * Runs the installation steps in a fixed order, with one component per step, each either
    * supplied by the caller or defaulted in the constructor.
    */
   public static class InstallerRunner
   {
      /**
       * componentKeys and components are parallel arrays. The component at index i is cast to the
       * type its key names, so a wrong type throws ClassCastException, and components must be at
       * least as long as componentKeys. Keys the loop does not match are skipped, and a repeated
       * key keeps its last component. Arguments gets no default, so the caller must always pass it
       * under ARGUMENTS.
       */
      public InstallerRunner(String[] componentKeys,Object[] components)
      {
         Arguments arguments = null;
         ArgumentsChecker argumentsChecker = null;
         BaseConfigWriter baseConfigWriter = null;
         ShutdownConfigWriter shutdownConfigWriter = null;
         DirectoryCreator directoryCreator = null;
         FileCreator fileCreator = null;
         ScriptWriter scriptWriter = null;
         Messenger messenger = null;
         FileExtractor fileExtractor = null;
         IndexPageWriter indexPageWriter = null;
         String componentKey;
         Object componentObject;
         
         for(int i=0;i<componentKeys.length;i++) {
            componentKey = componentKeys[i];
            componentObject = components[i];
            
            if(componentKey.equals(ComponentKeys.ARGUMENTS)) {
               arguments = (Arguments)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.ARGUMENTS_CHECKER)) {
               argumentsChecker = (ArgumentsChecker)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.BASE_CONFIG_FILE_WRITER)) {
               baseConfigWriter = (BaseConfigWriter)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.SHUTDOWN_CONFIG_FILE_WRITER)) {
               shutdownConfigWriter = (ShutdownConfigWriter)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.DIRECTORY_CREATOR)) {
               directoryCreator = (DirectoryCreator)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.FILE_WRITER_CREATOR)) {
               fileCreator = (FileCreator)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.LINUX_SCRIPT_WRITER)) {
               scriptWriter = (ScriptWriter)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.MESSAGE_SHOWER)) {
               messenger = (Messenger)componentObject;
            }
         
            else if(componentKey.equals(ComponentKeys.FILES_CREATOR)) {
               fileExtractor = (FileExtractor)componentObject;
            }
            else if(componentKey.equals(ComponentKeys.FIRST_PAGE_WRITER)) {
               indexPageWriter = (IndexPageWriter)componentObject;
            }
         }
         
         //以下处理arguments变量。
         this.arguments = arguments;
         
         //以下处理argumentsChecker变量。
         if(argumentsChecker != null) {
            this.argumentsChecker = argumentsChecker;
         }
         else {
            this.argumentsChecker = new DefaultArgumentsChecker();
         }

         //以下处理baseConfigWriter变量。
         if(baseConfigWriter != null) {
            this.baseConfigWriter = baseConfigWriter;
         }
         else {
            this.baseConfigWriter = new DefaultBaseConfigWriter();
         }

         //以下处理shutdownConfigWriter变量。
         if(shutdownConfigWriter != null) {
            this.shutdownConfigWriter = shutdownConfigWriter;
         }
         else {
            this.shutdownConfigWriter = new DefaultShutdownConfigWriter();
         }
         
         //以下处理directoryCreator变量。
         if(directoryCreator != null) {
            this.directoryCreator = directoryCreator;
         }
         else {
            this.directoryCreator = new DefaultDirectoryCreator();
         }

         //以下处理fileCreator变量。
         if(fileCreator != null) {
            // One FileCreator instance serves every file-writing step. Each default step therefore
            // clears its error message before use, so that a message set for one file is not shown
            // for another.
            this.fileCreator = fileCreator;
         }
         else {
            this.fileCreator = new DefaultFileCreator();
         }

         
         //以下处理scriptWriter变量。
         if(scriptWriter != null) {
            this.scriptWriter = scriptWriter;
         }
         else {
            this.scriptWriter = new DefaultScriptWriter();
         }

         //以下处理messenger变量。
         if(messenger != null) {
            this.messenger = messenger;
         }
         else {
            this.messenger = new ConsoleMessenger();
         }
         
         //以下处理fileExtractor变量。
         if(fileExtractor != null) {
            this.fileExtractor = fileExtractor;
         }
         else {
            this.fileExtractor = new DefaultFileExtractor();
         }
         
         //以下处理indexPageWriter变量。
         if(indexPageWriter != null) {
            this.indexPageWriter = indexPageWriter;
         }
         else {
            this.indexPageWriter = new DefaultIndexPageWriter();
         }
      }
      
      /**
       * Runs the check, the extraction, the base config, the shutdown config, the index page and
       * the scripts in that order, stopping at the first false. Each failure maps to its own code:
       * 9010, 9030, 9040, 9045, 9046 and 9060. It returns true only after every step has succeeded
       * and the summary has been printed.
       */
      public boolean run(
            boolean isWindows
      )
      {
         resetExitCode();

         // The check runs outside the try, so a runtime exception thrown here reaches the caller
         // instead of being printed and turned into false.
         if(!argumentsChecker.checkArguments(isWindows,arguments,directoryCreator,messenger)) {
            exitCode = 9010;

            return false;
         }

         try {
            // For an instPath of /opt/qhs this gives /opt/qhs/documentRoot, which becomes
            // DocumentRoot in base.xml and the folder that holds index.html.
            String documentRootPath = arguments.instPath+File.separatorChar+"documentRoot";
            
            // Extraction runs before the files are generated. If the bundle also holds
            // config/base.xml or startup.sh, the files written afterwards replace them.
            if(!fileExtractor.extractFiles(arguments.instPath,messenger)) {
               exitCode = 9030;
               
               return false;
            }
            
            String baseConfigFile = arguments.instPath+File.separatorChar+"config"+File.separatorChar+"base.xml";

            // The keystore is expected at sslFiles/httpServer.ks, and its password is passed as
            // 123456; both go into base.xml verbatim.
            if(!baseConfigWriter.installBaseConfig(
               baseConfigFile,
               fileCreator,
               documentRootPath,
               arguments.instPath+File.separatorChar+"sslFiles"+File.separatorChar+"httpServer.ks",
               "123456",
               messenger
            )) {
               exitCode = 9040;
               
               return false;
            }
            
            String shutdownConfigFile = arguments.instPath+File.separatorChar+"config"+File.separatorChar+"shutdown.xml";
            
            if(!shutdownConfigWriter.installShutdownConfig(
               shutdownConfigFile,
               fileCreator,
               arguments.instPath,
               messenger
            )) {
               exitCode = 9045;
               
               return false;
            }
            
            if(!indexPageWriter.installIndexPage(arguments.instPath,documentRootPath,fileCreator,messenger)) {
               exitCode = 9046;
               
               return false;
            }
            
            // The same fileCreator is passed for all three creator parameters.
            if(!scriptWriter.writeScripts(arguments,fileCreator,fileCreator,fileCreator,messenger)) {
               exitCode = 9060;
               
               return false;
            }

            messenger.showMessage("安装成功。");
            messenger.showMessage("");
            // The paths come from the writer's getters, which were filled in when writeScripts ran
            // just before.
            messenger.showMessage("启动qhs的脚本："+scriptWriter.getStartupScriptPath()+"。");
            messenger.showMessage("终止qhs的脚本："+scriptWriter.getShutdownScriptPath()+"，终止qhs运行的初始密码为123abc。");
            messenger.showMessage("\n安装qhs以后，安装目录包含有instanceData.free文件，instanceData.free文件用\r\n于运行免费的qhs实例，免费的qhs实例是有功能限制的。");
            
            System.out.println();
         
            return true;
         }
         catch(Throwable e) {
            e.printStackTrace();
            
            return false;
         }
      }
      
      /**
       * Fixed after construction, so one runner can run repeatedly with the same components.
       */
      private final Arguments arguments;
      private final ArgumentsChecker argumentsChecker;
      private final BaseConfigWriter baseConfigWriter;
      private final ShutdownConfigWriter shutdownConfigWriter;
      private final DirectoryCreator directoryCreator;
      private final FileCreator fileCreator;
      private final ScriptWriter scriptWriter;
      private final Messenger messenger;
      private final FileExtractor fileExtractor;
      private final IndexPageWriter indexPageWriter;
   }
   
   /**
    * Parses the raw command-line arguments once; the checker, the runner and the script writer
    * read its public fields.
    */
   public static class Arguments
   {
      public final boolean helpRequested;
      public final String javaProgPath;
      public final String instPath;
      
      /**
       * Each argument is matched against the install path prefix, then the java path prefix, then
       * the help flag. A flag with nothing after '=' is ignored and leaves its field null. A
       * repeated flag keeps its last value, and unrecognised arguments are dropped.
       */
      public Arguments(String[] argArray)
      {
         String instPath = null,javaProgPath = null;
         boolean helpRequested = false;
         String prefix;
         
         for(String arg : argArray) {
            prefix = Installer.INST_PATH_FLAG+"=";
            
            if(arg.startsWith(prefix) && (arg.length() > prefix.length())) {
               instPath = arg.substring(prefix.length());
               
               // Removes a single trailing separator, so that later concatenation with "/config"
               // and similar names does not double it. "/opt/qhs/" becomes "/opt/qhs", while "/"
               // becomes "", which the checker maps back to "/" for its directory test.
               if(instPath.charAt(instPath.length() - 1) == File.separatorChar) {
                  instPath = instPath.substring(0,instPath.length() -1);
               }
            }
            else {
               prefix = Installer.JAVA_PROG_PATH_FLAG+"=";
               
               if(arg.startsWith(prefix) && (arg.length() > prefix.length())) {
                  javaProgPath = arg.substring(prefix.length());
               }
               else if(arg.equals(Installer.HELP_FLAG)) {
                  helpRequested = true;
               }
            }
         }
         
         this.instPath = instPath;
         this.javaProgPath = javaProgPath;
         this.helpRequested = helpRequested;
      }
   }
   
   /**
    * One line of the digests resource: its digest text and the relative path of a bundled file.
    */
   static class FileEntry
   {
      public final String digest;
      public final String path;
      
      public FileEntry(
         String digest,
         String path
      )
      {
         this.digest = digest;
         this.path = path;
      }
   }

   /**
    * Validates the arguments before any file is extracted or written; returning false stops the
    * run, which then sets 9010.
    */
   public static interface ArgumentsChecker
   {
      public boolean checkArguments(
            boolean isWindows,
            Arguments arguments,
            DirectoryCreator directoryCreator,
            Messenger messenger
      );
   }
   
   public static class DefaultArgumentsChecker implements ArgumentsChecker
   {
      /**
       * Checks, in order: the help flag (1010), a missing install path (1020), and the install
       * directory through directoryCreator (1030), which may create that directory. On non-Windows
       * systems it then checks the java path: missing gives 1070, nonexistent 1080, not a regular
       * file 1090, and not executable 1100. Each false is preceded by a message to the messenger.
       */
      @Override
      public boolean checkArguments(
            boolean isWindows,
            Arguments arguments,
            DirectoryCreator directoryCreator,
            Messenger messenger
      )
      {
         resetExitCode();
         
         if(arguments.helpRequested) {
            messenger.showMessage("命令格式:");
            messenger.showMessage("java -jar "+VERSION+"-inst.jar "+INST_PATH_FLAG+"=安装目录 "+JAVA_PROG_PATH_FLAG+"=可执行程序java的绝对路径");
            
            exitCode = 1010;
            
            return false;
         }

         String instPath = arguments.instPath;
         
         if(instPath == null) {
            messenger.showError("未使用"+INST_PATH_FLAG+"参数说明安装目录。");
            
            exitCode = 1020;
            
            return false;
         }
         else if((instPath.length() == 0) && !isWindows) {
            instPath = "/";
         }
         
         // The directory is created here if missing, so a later failed step can leave a new,
         // partly filled directory behind. The creator's own code (2010 to 2030) is overwritten
         // with 1030.
         if(directoryCreator.ensureDirectory(instPath,messenger)) {
         
         }
         else {
            exitCode = 1030;
            
            return false;
         }
         
         if(!isWindows) {
            String javaProgPath = arguments.javaProgPath;
         
            if(javaProgPath==null) {
               messenger.showError("未使用"+JAVA_PROG_PATH_FLAG+"参数说明可执行程序java的绝对路径。");
               
               exitCode = 1070;
               
               return false;
            }
            
            // The java path is checked but not resolved. A relative path is tested against the
            // current working directory, yet it is written into the scripts unchanged.
            File file = new File(javaProgPath);
         
            if(!file.exists()) {
               messenger.showError("“"+javaProgPath+"”文件不存在。");
               
               exitCode = 1080;
               
               return false;
            }
            else if(!file.isFile()) {
               messenger.showError("“"+javaProgPath+"”不是一个文件。");
               
               exitCode = 1090;
               
               return false;
            }
            else if(!file.canExecute()) {
               messenger.showError("“"+javaProgPath+"”文件不可执行。");
               
               exitCode = 1100;
               
               return false;
            }
         }

         return true;
      }
   }
   
   /**
    * Makes sure a directory exists and is writable, creating it when it is missing.
    */
   public static interface DirectoryCreator
   {
      public boolean ensureDirectory(
            String dirPath,
            Messenger messenger
      );
   }
   
   public static class DefaultDirectoryCreator implements DirectoryCreator
   {
      /**
       * A missing path is created together with all its parents; if that fails the result is 2010.
       * An existing path must be a directory (2020) and writable (2030). A directory that was just
       * created is not checked for writability.
       */
      @Override
      public boolean ensureDirectory(
            String dirPath,
            Messenger messenger
      )
      {
         resetExitCode();

         File dir = new File(dirPath);
         
         if(!dir.exists()) {
            if(dir.mkdirs()) {
            
            }
            else {
               messenger.showError("不能创建“"+dirPath+"”目录。");
               
               exitCode = 2010;
               
               return false;
            }
         }
         else if(!dir.isDirectory()) {
            messenger.showError("“"+dirPath+"”不是目录。");
            
            exitCode = 2020;
            
            return false;
         }
         else if(!dir.canWrite()) {
            messenger.showError("“"+dirPath+"”目录不可写。");
            
            exitCode = 2030;
            
            return false;
         }
         
         return true;
      }
   }
   
   /**
    * Ensures a root directory and then a list of further directories through a DirectoryCreator.
    */
   public static interface DirectoriesCreator
   {
      public boolean ensureDirectories(
            DirectoryCreator directoryCreator,
            String instPath,
            String[] pathArray,
            Messenger messenger
      );
   }

   public static class DefaultDirectoriesCreator implements DirectoriesCreator
   {
      /**
       * Checks instPath first (3010 on failure), then each listed path (3020), stopping at the
       * first failure. An empty array checks only instPath.
       */
      @Override
      public boolean ensureDirectories(
            DirectoryCreator directoryCreator,
            String instPath,
            String[] pathArray,
            Messenger messenger
      )
      {
         resetExitCode();

         if(!directoryCreator.ensureDirectory(instPath,messenger)) {
            exitCode = 3010;
            
            return false;
         }
         
         for(String path : pathArray) {
            if(!directoryCreator.ensureDirectory(path,messenger)) {
               exitCode = 3020;
               
               return false;
            }
         }
         
         return true;
      }
   }
   
   /**
    * Opens output files for the writing steps. setErrorMessage replaces the default failure text
    * until it is set again.
    */
   public static interface FileCreator
   {
      public void setErrorMessage(String errorMessage);
      
      public OutputFile createFile(
            String filePath,
            Messenger messenger
      );
   }
   
   public static class DefaultFileCreator implements FileCreator
   {
      /**
       * Override text shown when creation fails; null selects the default message that names the
       * path.
       */
      private String errorMessage;
      
      public DefaultFileCreator()
      {
         errorMessage = null;
      }
      
      @Override
      public void setErrorMessage(String errorMessage)
      {
         this.errorMessage = errorMessage;
      }
      
      /**
       * Creates the parent directories, then opens the file through FileOutputFile, which
       * truncates an existing file. For /opt/qhs/config/base.xml, /opt/qhs/config is created
       * first. A path ending in the separator skips the directory step and then fails to open. A
       * path with no separator makes substring throw. Both failures are caught and reported, and
       * the method returns null.
       */
      @Override
      public OutputFile createFile(
            String filePath,
            Messenger messenger
      )
      {
         OutputFile answer = null;
         
         try {
            int i = filePath.lastIndexOf(File.separatorChar);
            
            if(i < (filePath.length()-1)) {
               Files.createDirectories(Paths.get(filePath.substring(0,i)));
            }
            
            answer = new FileOutputFile(filePath);
         }
         catch(Exception e) {
            messenger.showError((errorMessage != null)?errorMessage:("不能创建"+filePath+"文件。"));
         }
         
         return answer;
      }
   }
   
   /**
    * Writes the start and stop scripts, and afterwards exposes their paths for the summary
    * message.
    */
   public static interface ScriptWriter
   {
      public boolean writeScripts(
            Arguments arguments,
            FileCreator startupScriptCreator,
            FileCreator shutdownScriptCreator,
            FileCreator windowsShortcutCreator,
            Messenger messenger
      );

      public String getStartupScriptPath();

      public String getShutdownScriptPath();
      
      public String getLinuxShortcutPath();
   }
   
   public static class DefaultScriptWriter implements ScriptWriter
   {
      /**
       * Writes startup.sh before shutdown.sh and stops at the first failure, leaving that helper's
       * code in exitCode.
       */
      @Override
      public boolean writeScripts(
            Arguments arguments,
            FileCreator startupScriptCreator,
            FileCreator shutdownScriptCreator,
            FileCreator windowsShortcutCreator,
            Messenger messenger
      )
      {
         if(!writeStartupScript(arguments,startupScriptCreator,messenger)) {
            return false;
         }
         
         if(!writeShutdownScript(arguments,shutdownScriptCreator,messenger)) {
            return false;
         }

         return true;
      }
      
      @Override
      public String getStartupScriptPath()
      {
         return startupScriptPath;
      }

      @Override
      public String getShutdownScriptPath()
      {
         return shutdownScriptPath;
      }
      
      @Override
      public String getLinuxShortcutPath()
      {
         return linuxShortcutPath;
      }

      private static final String encoding = "utf-8";
      private static final String newline = "\n";
      /**
       * Interpreter line that both scripts start with.
       */
      private static final String shellHeader = "#!"+new String(new char[]{'/','b','i','n','/','b','a','s','h'});
      /**
       * Each path is recorded on the first write attempt, before the file is created. A getter
       * therefore returns the path even if that write failed, and later calls keep the first
       * value.
       */
      private String startupScriptPath,linuxShortcutPath,shutdownScriptPath;
      {
         startupScriptPath = null;
         shutdownScriptPath = null;
         linuxShortcutPath = null;
      }
   
      /**
       * Builds a script that execs java with the two jars from bin on the classpath, followed by
       * the main class, the server root and the config directory. Every line but the last ends
       * with a backslash, so the shell reads a single command closed by ';'. For /opt/qhs the
       * classpath is /opt/qhs/bin/qhs.jar:/opt/qhs/bin/gson.jar on Linux.
       */
      private boolean writeStartupScript(
            Arguments arguments,
            FileCreator scriptCreator,
            Messenger messenger
      )
      {
         resetExitCode();

         String scriptData = shellHeader+newline
                             +"exec \""+arguments.javaProgPath+"\" \\"+newline
                             +"-classpath \""+arguments.instPath+File.separatorChar+"bin"+File.separatorChar+"qhs.jar"+File.pathSeparatorChar+arguments.instPath+File.separatorChar+"bin"+File.separatorChar+"gson.jar\" \\"+newline
                             +"qhs.Start \\"+newline
                             +"--ServerRoot=\""+arguments.instPath+"\" \\"+newline
                             +"--Config=\""+arguments.instPath+File.separatorChar+"config\" \\"+newline
                             +";"+newline;
         String scriptPath = arguments.instPath+File.separatorChar+"startup.sh";
         
         if(startupScriptPath == null) {
            startupScriptPath = scriptPath;
         }
         
         // Clears any message left on the shared creator, so a creation failure shows the default
         // text naming this path.
         scriptCreator.setErrorMessage(null);
         
         OutputFile file = scriptCreator.createFile(scriptPath,messenger);
         
         if(file == null) {
            exitCode = 7010;
            
            return false;
         }
         
         byte[] buffer = null;
         
         try {
            // UTF-8 is always supported by the JVM, so the buffer gets set. If it stayed null,
            // write would fail and the method would report 7020.
            buffer = scriptData.getBytes(encoding);
         }
         catch(Exception e) {
         
         }
         
         try {
            if(file.write(buffer,messenger)) {
            
            }
            else {
               exitCode = 7020;
               
               return false;
            }
            
            // Runs only after a successful write; the file stays open until the finally block
            // closes it.
            setExecutable(scriptPath);
            
            return true;
         }
         finally {
            file.close();
         }
      }
      
      /**
       * Builds a script that runs tool.Shutdown with the path of shutdown.xml and the script's
       * first argument $1, the plain password typed by the user. The jars here are joined with a
       * literal colon. Without exec, the shell waits for java to finish. Creation and write
       * failures give 7010 and 7026.
       */
      private boolean writeShutdownScript(
            Arguments arguments,
            FileCreator scriptCreator,
            Messenger messenger
      )
      {
         resetExitCode();

         String scriptData = shellHeader+newline
                             +"\""+arguments.javaProgPath+"\" \\"+newline
                             +"-classpath \""+arguments.instPath+File.separatorChar+"bin"+File.separatorChar+"qhs.jar\":\""+arguments.instPath+File.separatorChar+"bin"+File.separatorChar+"shutdown.jar\" \\"+newline
                             +"tool.Shutdown \\"+newline
                             +"\""+arguments.instPath+File.separatorChar+"config"+File.separatorChar+"shutdown.xml\" \\"+newline
                             +"$1 \\"+newline
                             +";"+newline;
         String scriptPath = arguments.instPath+File.separatorChar+"shutdown.sh";

         if(shutdownScriptPath == null) {
            shutdownScriptPath = scriptPath;
         }

         scriptCreator.setErrorMessage(null);
         
         OutputFile file = scriptCreator.createFile(scriptPath,messenger);
         
         if(file == null) {
            exitCode = 7010;
            
            return false;
         }
         
         byte[] buffer = null;
         
         try {
            buffer = scriptData.getBytes(encoding);
         }
         catch(Exception e) {
         
         }
         
         try {
            if(file.write(buffer,messenger)) {
            
            }
            else {
               exitCode = 7026;
               
               return false;
            }
            
            setExecutable(scriptPath);
            
            return true;
         }
         finally {
            file.close();
         }
      }
   }
   
   /**
    * Writes base.xml from the template; a false result makes the run stop with 9040.
    */
   public static interface BaseConfigWriter
   {
      public boolean installBaseConfig(
            String filePath,
            FileCreator fileCreator,
            String docRootPath,
            String keyStorePath,
            String keyStorePassword,
            Messenger messenger
      );
   }
   
   public static class DefaultBaseConfigWriter implements BaseConfigWriter
   {
      /**
       * Opens the file (4010 on failure) and encodes the template as UTF-8. It writes the text
       * with the 3-byte UTF-8 byte order mark in front, and closes the file in every case; a write
       * failure gives 4020.
       */
      @Override
      public boolean installBaseConfig(
            String filePath,
            FileCreator fileCreator,
            String docRootPath,
            String keyStorePath,
            String keyStorePassword,
            Messenger messenger
      )
      {
         resetExitCode();
         fileCreator.setErrorMessage(null);
         
         OutputFile file = fileCreator.createFile(filePath,messenger);
         
         if(file==null) {
            exitCode = 4010;
            
            return false;
         }
         
         byte[] fileData = null;
         
         try {
            byte[] data = Installer.getBaseConfigXml(docRootPath,keyStorePath,keyStorePassword).getBytes("utf-8");
                  
            // For a 5000-byte body this gives a 5003-byte array, with the mark at offsets 0 to 2
            // and the body at 3 to 5002.
            fileData = new byte[data.length+3];
            System.arraycopy(data,0,fileData,3,data.length);
            fileData[0] = -17;//0xEF。
            fileData[1] = -69;//0xBB。
            fileData[2] = -65;//0xBF。
         }
         catch(Exception e) {
            
         }
         
         try {
            if(file.write(fileData,messenger)) {
            
            }
            else {
               exitCode = 4020;
               
               return false;
            }
         }
         finally {
            file.close();
         }
         
         return true;
      }
   }
   
   /**
    * Writes shutdown.xml; a false result makes the run stop with 9045.
    */
   public static interface ShutdownConfigWriter
   {
      public boolean installShutdownConfig(
            String filePath,
            FileCreator fileCreator,
            String instPath,
            Messenger messenger
      );
   }
   
   public static class DefaultShutdownConfigWriter implements ShutdownConfigWriter
   {
      /**
       * Follows the same sequence as the base config writer, with codes 10010 for creation and
       * 10020 for writing, and the same byte order mark.
       */
      @Override
      public boolean installShutdownConfig(
            String filePath,
            FileCreator fileCreator,
            String instPath,
            Messenger messenger
      )
      {
         resetExitCode();
         fileCreator.setErrorMessage(null);
         
         OutputFile file = fileCreator.createFile(filePath,messenger);
         
         if(file==null) {
            exitCode = 10010;
            
            return false;
         }
         
         byte[] fileData = null;
         
         try {
            byte[] data = Installer.getShutdownConfigXml(instPath).getBytes("utf-8");
                  
            fileData = new byte[data.length+3];
            System.arraycopy(data,0,fileData,3,data.length);
            fileData[0] = -17;//0xEF。
            fileData[1] = -69;//0xBB。
            fileData[2] = -65;//0xBF。
         }
         catch(Exception e) {
            
         }
         
         try {
            if(file.write(fileData,messenger)) {
            
            }
            else {
               exitCode = 10020;
               
               return false;
            }
         }
         finally {
            file.close();
         }
         
         return true;
      }
   }
   
   /**
    * Writes the default start page; a false result makes the run stop with 9046.
    */
   public static interface IndexPageWriter
   {
      public boolean installIndexPage(
            String instPath,
            String docRootPath,
            FileCreator fileCreator,
            Messenger messenger
      );
   }
   
   public static class DefaultIndexPageWriter implements IndexPageWriter
   {
      /**
       * Writes documentRoot/index.html as UTF-8 without a byte order mark. The page names the
       * config directory under instPath. Failures give 10110 on creation and 10120 on writing.
       */
      @Override
      public boolean installIndexPage(
            String instPath,
            String docRootPath,
            FileCreator fileCreator,
            Messenger messenger
      )
      {
         resetExitCode();
         fileCreator.setErrorMessage(null);
         
         OutputFile file = fileCreator.createFile(docRootPath+File.separatorChar+"index.html",messenger);
         
         if(file==null) {
            exitCode = 10110;
            
            return false;
         }
         
         byte[] fileData = null;
         
         try {
            fileData = ("<html>\r\n"
                  +"  <head>\r\n"
                  +"    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n"
                  +"  </head>\r\n"
                  +"  <body>\r\n"
                  +"    <p><h1>你好，浏览器成功发送http请求给qhs。</h1></p>\r\n"
                  +"    <p>\r\n"
                  +"      <samp>\r\n"
                  +"       你可以更改"+instPath+File.separatorChar+"config目录内部的配置文件后再启动qhs。配置文件内部有比较多的注释，你需要耐心仔细阅读。\r\n"
                  +"      </samp>\r\n"
                  +"    </p>\r\n"
                  +"  </body>\r\n"
                  +"</html>\r\n").getBytes("utf-8");
         }
         catch(Exception e) {
            
         }
         
         try {
            if(file.write(fileData,messenger)) {
               return true;
            }
            
            exitCode = 10120;
            
            return false;
         }
         finally {
            file.close();
         }
      }
   }
   
   /**
    * Writer for one opened file: call write as often as needed, then close once.
    */
   public static interface OutputFile
   {
      public void setErrorMessage(String errorMessage);
      
      public boolean write(
            byte[] buffer,
            Messenger messenger
      );
      
      public void close();
   }
   
   public static class FileOutputFile implements OutputFile
   {
      /**
       * The file is opened here, so a path that cannot be opened throws, and DefaultFileCreator
       * turns that into null. An existing file is truncated.
       */
      public FileOutputFile(String filePath) throws Exception
      {
         path = filePath;
         out = new FileOutputStream(filePath);
      }
      
      @Override
      public void setErrorMessage(String errorMessage)
      {
         this.errorMessage = errorMessage;
      }
      
      /**
       * Writes the whole buffer in one call. Any exception, a null buffer included, is reported
       * with the override or the default message and returns false. The stream stays open until
       * close.
       */
      @Override
      public boolean write(
            byte[] buffer,
            Messenger messenger
      )
      {
         try {
            out.write(buffer);
         
            return true;
         }
         catch(Exception e) {
            messenger.showError((errorMessage != null)?errorMessage:("不能写入到“"+path+"”文件。"));

            return false;
         }
      }
      
      /**
       * Errors while closing are ignored and never shown to the user.
       */
      @Override
      public void close()
      {
         try {
            out.close();
         }
         catch(Exception e) {
            
         }
      }
      
      /**
       * null selects the default message that names the path.
       */
      private String errorMessage = null;
      private final String path;
      private final FileOutputStream out;
   }

   /**
    * Output channel for progress text and errors from every step.
    */
   public static interface Messenger
   {
      public void showMessage(String message);
      
      public void showError(String errorMessage);
   }
   
   /**
    * Prints both kinds of message to standard output; errors get a fixed prefix.
    */
   public static class ConsoleMessenger implements Messenger
   {
      @Override
      public void showMessage(String message)
      {
         System.out.println(message);
      }
      
      @Override
      public void showError(String errorMessage)
      {
         System.out.println("错误："+errorMessage);
      }
   }
   
   /**
    * Copies the bundled files into the install directory. It may throw, and run catches the
    * throwable.
    */
   public static interface FileExtractor
   {
      boolean extractFiles(String destRootDir,Messenger messenger) throws Throwable;
   }
   
   public static class DefaultFileExtractor implements FileExtractor
   {
      /**
       * Reads the digests resource and turns each non-empty line with at least two space-separated
       * fields into a FileEntry. It then sorts the entries and writes them in that order. It
       * returns true once all entries are processed, even if some resources were missing, because
       * writeEntry only prints those.
       */
      @Override
      public boolean extractFiles(String destRootDir,Messenger messenger) throws Throwable
      {
         resetExitCode();

         String digestContent = readDigestsFile();
   
         // A missing resource and an empty one look the same here. No message is shown before run
         // stops with 9030.
         if(digestContent.isEmpty()) {
            return false;
         }
   
         List<FileEntry> list = new ArrayList<>();
         // Lines are split on '\n' only, so a CRLF resource leaves a '\r' at the end of each path;
         // the trim below removes it.
         String[] lineArray = digestContent.split("\n");
         int hashIndex = -1,pathIndex = -1;
         String line;
         String[] itemArray;
         String hash,path;
   
         for(int i=0;i<lineArray.length;i++) {
            line = lineArray[i];
   
            if(line.isEmpty()) {
               continue;
            }
   
            itemArray = line.split(" ");
   
            if(itemArray.length<2) {
               continue;
            }
   
            hash = itemArray[0].trim();
   
            // The digest is always the first field.
            if(hashIndex<0) {
               hashIndex = 0;
            }
   
            // The path column is located on the first usable line only, as the first non-empty
            // field after the digest, and that index is reused for every later line. For "abc
            // ./bin/qhs.jar" the split gives "abc", "" and "./bin/qhs.jar", so pathIndex becomes
            // 2. Every later line must then use the same spacing.
            if(pathIndex<0) {
               for(int j = hashIndex+1;j<itemArray.length;j++) {
                  if(itemArray[j].length() == 0) {
                     continue;
                  }
                  else if(itemArray[j].startsWith(" ")) {
                     continue;
                  }
                  else {
                     pathIndex = j;
   
                     break;
                  }
               }
            }
   
            path = itemArray[pathIndex].trim();
            // writeEntry receives the digest, but only the path decides what is written.
            list.add(new FileEntry(hash,path));
         }
   
         //按路径排序。
         Collections.sort(list,new PathComparator());
         FileEntry[] fileItemArray = new FileEntry[list.size()];
   
         list.toArray(fileItemArray);
         list.clear();
   
         // An exception while writing one entry stops the remaining entries and propagates to run.
         for(FileEntry item : fileItemArray) {
            writeEntry(destRootDir,messenger,item.digest,item.path);
         }

         return true;
      }
   
      /**
       * Maps a listed path to both a target file and a classpath resource. A leading '.' is
       * dropped, and the rest is appended to destRootDir and to the resource prefix. For
       * destRootDir /opt/qhs and ./bin/qhs.jar, the target is /opt/qhs/bin/qhs.jar and the
       * resource is original_files/bin/qhs.jar, looked up relative to the package of Start.
       */
      private void writeEntry(
            String destRootDir,
            Messenger messenger,
            String hashString,
            String filePath
      ) throws Throwable
      {
         String pathSuffix = null;
         
         if(filePath.charAt(0) == '.') {
            pathSuffix = filePath.substring(1);
         }
         else {
            pathSuffix = filePath;
         }
         
         String path = destRootDir+pathSuffix;

         // Parent directories are created from the last '/', even when the resource then turns out
         // to be missing.
         Files.createDirectories(Paths.get(path.substring(0,path.lastIndexOf('/'))));
         
         InputStream in = Start.class.getResourceAsStream("original_files"+pathSuffix);

         if(in != null) {
            FileOutputStream out = null;
            
            messenger.showMessage("正在创建"+path+"文件...");

            // The target is truncated and filled in chunks through the shared buffer; both streams
            // are closed in finally even if a write throws.
            try {
               out = new FileOutputStream(path);
               
               int count = 0;
            
               while((count = in.read(buffer)) != -1) {
                  out.write(buffer,0,count);
               }
            }
            finally {
               if(out!=null) {
                  out.close();
                  out = null;
               }
               in.close();
            }
         }
         else {
            // A missing resource is only printed to standard output, not sent to the messenger,
            // and does not fail the extraction.
            System.out.println("Installer.class.getResourceAsStream(\"original_files\" + path2):"+in);
         }
      }
   
      /**
       * Reads the whole digests resource, copying into a larger array on each chunk: reads of
       * 10240 and then 300 bytes give arrays of 10240 and then 10540 bytes. A missing resource
       * gives an empty string. The bytes are decoded with the platform default charset.
       */
      private String readDigestsFile() throws Throwable
      {
         InputStream in = Start.class.getResourceAsStream("digests.txt");
         byte[] content = new byte[0];
      
         if(in != null) {
            byte[] grownContent = null;
            int count = 0;
         
            while((count = in.read(buffer)) != -1) {
               grownContent = new byte[content.length+count];
               System.arraycopy(content,0,grownContent,0,content.length);
               System.arraycopy(buffer,0,grownContent,content.length,count);
               
               content = grownContent;
            }
            in.close();
         }
      
         return new String(content);
      }

      /**
       * Scratch buffer shared by readDigestsFile and writeEntry, so calls on one extractor must
       * not overlap.
       */
      private final byte[] buffer;
      {
         buffer = new byte[10240];
      }
   }
   
   /**
    * Supplies the raw bytes of the user directories file.
    */
   public static interface UserDirsLoader
   {
      public byte[] load(String configHome,String homeDir);
   }
   
   public static class DefaultUserDirsLoader implements UserDirsLoader
   {
      /**
       * Looks for user-dirs.dirs in configHome, or in homeDir/.config when configHome is null or
       * empty, and adds a trailing '/' when needed. /home/u/.config/ is used as is, and
       * /home/u/.config gains the slash, so both read /home/u/.config/user-dirs.dirs. It returns
       * null when the file cannot be read.
       */
      @Override
      public byte[] load(String configHome,String homeDir)
      {
         String dirPath = configHome;
         
         if(dirPath == null || dirPath.length() == 0) {
            dirPath = homeDir+"/.config";
         }

         if(dirPath.charAt(dirPath.length()-1) == '/') {
            
         }
         else {
            dirPath += "/";
         }
         
         return Installer.readFileBytes(dirPath+"user-dirs.dirs");
      }
   }
   
   /**
    * Extracts the desktop directory from user-dirs.dirs content, or null when no usable entry
    * exists.
    */
   public static interface DesktopDirParser
   {
      public String parseDesktopDir(byte[] fileContent);
   }
   
   public static class DefaultDesktopDirParser implements DesktopDirParser
   {
      /**
       * Working copy of the decoded content. parseDesktopDir replaces it on each call and cuts it
       * down as it skips rejected lines, so one parser must not serve two threads at once.
       */
      private String desktopDirContent;
      
      /**
       * Accepts a line of the form XDG_DESKTOP_DIR, optional blanks, '=', optional blanks, then a
       * double-quoted value. XDG_DESKTOP_DIR="$HOME/Desktop" with HOME=/home/u gives
       * /home/u/Desktop. A value starting with '/' is returned as is, and any other value, or an
       * empty one, gives null.
       */
      @Override
      public String parseDesktopDir(byte[] fileContent)
      {
         if(fileContent == null || fileContent.length==0) {
            return null;
         }

         String desktopPath = null;

         try {
            desktopDirContent = new String(fileContent,"utf-8");
         }
         catch(Exception e) {
         
         }

         while(true) {
            int keyIndex = desktopDirContent.indexOf("XDG_DESKTOP_DIR");

            if(keyIndex < 0) {
               return null;
            }

            boolean possible = true;
            int j = keyIndex-1;
            char c;

            // The key counts only if spaces or tabs alone separate it from the start of its line.
            // Index 0 or a preceding line break qualifies, so a line beginning with '#' is
            // rejected.
            while(j>=0) {
               c = desktopDirContent.charAt(j);

               if(c == '\r' || c == '\n') {
                  break;
               }
               else if(c == ' ' || c == '\t') {
                  j--;

                  continue;
               }

               possible = false;

               break;
            }

            // On rejection the content is cut at that line's terminator and the search repeats.
            // The terminator stays at index 0, so the backward scan for the next match stops
            // there. With no terminator after it, no later line exists and the result is null.
            if(!possible) {
               int i = findLineEnd(keyIndex);

               if(i >= desktopDirContent.length()) {
                  return null;
               }
               else {
                  desktopDirContent = desktopDirContent.substring(i);

                  continue;
               }
            }

            // Only blanks may stand between the key and '='. A longer name such as
            // XDG_DESKTOP_DIR2 fails here, and a key with no '=' after it runs to the end and
            // returns null below.
            int j2 = keyIndex+"XDG_DESKTOP_DIR".length();

            for(;j2<desktopDirContent.length();j2++) {
               c = desktopDirContent.charAt(j2);

               if(c=='=') {
                  break;
               }
               else if(c == ' ' || c == '\t') {

               }
               else {
                  possible = false;

                  break;
               }
            }

            if(!possible) {
               int i = findLineEnd(keyIndex);

               if(i >= desktopDirContent.length()) {
                  return null;
               }
               else {
                  desktopDirContent = desktopDirContent.substring(i);

                  continue;
               }
            }

            j2++;

            if(j2 >= desktopDirContent.length()) {
               return null;
            }

            // After '=' only blanks may come before the opening quote, so an unquoted value
            // rejects the line.
            for(;j2<desktopDirContent.length();j2++) {
               c = desktopDirContent.charAt(j2);

               if(c == '"') {
                  break;
               }
               else if(c == ' ' || c == '\t') {

               }
               else {
                  possible = false;

                  break;
               }
            }

            if(!possible) {
               int i = findLineEnd(keyIndex);

               if(i >= desktopDirContent.length()) {
                  return null;
               }
               else {
                  desktopDirContent = desktopDirContent.substring(i);

                  continue;
               }
            }

            j2++;

            if(j2 >= desktopDirContent.length()) {
               return null;
            }

            int start = j2;

            // The value runs to the next double quote. With no closing quote it runs to the end of
            // the content, line breaks included.
            for(;j2<desktopDirContent.length();j2++) {
               c = desktopDirContent.charAt(j2);

               if(c == '"') {
                  break;
               }
            }

            if(j2 == start) {
               return null;
            }

            String desktopDir = desktopDirContent.substring(start,j2);

            // Only the literal $HOME/ prefix is expanded, keeping its slash. A form such as
            // ${HOME}/x neither matches here nor starts with '/', so it gives null.
            if(desktopDir.startsWith("$HOME/")) {
               desktopPath = System.getenv("HOME")+desktopDir.substring("$HOME".length());
            }
            else if(desktopDir.charAt(0) == '/') {
               desktopPath = desktopDir;
            }
            else {
               return null;
            }

            break;
         }
         
         return desktopPath;
      }
      
      /**
       * Returns the index of the first '\r' or '\n' at or after startIndex, or the content length
       * when none follows; callers treat the length as meaning there is no further line.
       */
      private int findLineEnd(int startIndex)
      {
         int j = startIndex;
         
         for(;j<desktopDirContent.length();j++) {
            char c = desktopDirContent.charAt(j);
            
            switch(c) {
               case '\r':
               case '\n':
                  return j;
            }
         }
         
         return j;
      }
   }
   
   /**
    * Contract for a step that places a shortcut file. It takes the parsed arguments, a loader and
    * a parser for the user directories file, a creator for the file, and the file's content and
    * target path, and it reports the outcome as a boolean.
    */
   public static interface ShortcutInstaller
   {
      public boolean installShortcut(
            Arguments arguments,
            UserDirsLoader userDirsLoader,
            DesktopDirParser desktopDirParser,
            FileCreator shortcutFileCreator,
            String shortcutContent,
            String shortcutFilePath,
            Messenger messenger
      );
   }
}
