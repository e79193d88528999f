// Stand-in for the shutdown tool of the installed server, which can't be had here. It reads the
// port from shutdown.xml and sends the plain password to 127.0.0.1 on that port.
package tool;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;

public class Shutdown
{
   public static void main(String[] args) throws Exception
   {
      if(args.length < 2) {
         System.out.println("错误：未说明终止qhs运行的密码。");
         System.exit(1);
      }
      
      String port = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]))
            .getDocumentElement().getElementsByTagName("Port").item(0).getTextContent().trim();
      
      try(Socket socket = new Socket(InetAddress.getLoopbackAddress(),Integer.parseInt(port))) {
         OutputStream out = socket.getOutputStream();
         
         out.write((args[1]+"\n").getBytes(StandardCharsets.UTF_8));
         out.flush();
      }
   }
}
