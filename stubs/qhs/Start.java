// Stand-in for the installed server qhs, which can't be had here. It serves no HTTP and no TLS and
// contacts no licence server: it only reads config/shutdown.xml, says that it runs, and stops when
// its shutdown port receives the password whose SHA-256 digest the file gives.
package qhs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class Start
{
   public static void main(String[] args) throws Exception
   {
      String serverRoot = null,configDir = null;
      
      for(String arg : args) {
         if(arg.startsWith("--ServerRoot=")) {
            serverRoot = arg.substring("--ServerRoot=".length());
         }
         else if(arg.startsWith("--Config=")) {
            configDir = arg.substring("--Config=".length());
         }
      }
      
      if(configDir == null) {
         System.out.println("错误：未使用--Config参数说明配置目录。");
         System.exit(1);
      }
      
      Document config = readConfig(new File(configDir,"shutdown.xml"));
      
      System.out.println("qhs替身正在运行，ServerRoot："+serverRoot+"。");
      
      if(!Boolean.parseBoolean(configValue(config,"Enabled"))) {
         return;
      }
      
      String passwordDigest = configValue(config,"PasswordDigest").toLowerCase();
      
      try(ServerSocket server = new ServerSocket(Integer.parseInt(configValue(config,"Port")),50,InetAddress.getLoopbackAddress())) {
         while(true) {
            try(Socket socket = server.accept()) {
               String line = new BufferedReader(new InputStreamReader(socket.getInputStream(),StandardCharsets.UTF_8)).readLine();
               
               if(line != null && sha256Hex(line+"\n").startsWith(passwordDigest)) {
                  System.out.println("qhs替身已终止。");
                  
                  return;
               }
            }
            catch(Exception e) {
            
            }
         }
      }
   }
   
   /**
    * The installer writes the file as UTF-8 with a byte order mark, which the JDK's parser skips.
    */
   private static Document readConfig(File file) throws Exception
   {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
   }
   
   private static String configValue(Document config,String name)
   {
      return config.getDocumentElement().getElementsByTagName(name).item(0).getTextContent().trim();
   }
   
   private static String sha256Hex(String text) throws Exception
   {
      StringBuilder hex = new StringBuilder();
      
      for(byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
         hex.append(String.format("%02x",b));
      }
      
      return hex.toString();
   }
}
