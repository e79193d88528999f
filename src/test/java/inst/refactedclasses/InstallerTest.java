/*
 * Exercises the installer both end to end through Installer.main, installing into a fresh
 * temporary directory and checking every written file, and piece by piece through its argument
 * checker, runner, user-dirs loader, desktop-dir parser and directories creator. A
 * CollectingMessenger takes the place of the message shower so that tests can assert the exact
 * errors reported. Results are also read from Installer.getExitCode, a static value that each call
 * overwrites, so every assertion on it must directly follow the call it checks. Expected payload
 * bytes come from resources next to inst.Start.
 */
package inst.refactedclasses;

import static org.junit.jupiter.api.Assertions.*;

import inst.Start;
import inst.refactedclasses.Installer.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerTest
{
   /**
    * JUnit injects a new directory for each test and removes it afterwards, so "tmp/inst" never
    * exists when a test starts.
    */
   @TempDir
   Path tmp;
   
   /**
    * The running JVM's launcher: an existing regular file that can be passed as the java path, and
    * the exact text the scripts are expected to quote.
    */
   private final String java = System.getProperty("java.home")+"/bin/java";
   
   /**
    * Keeps every message and error in arrival order instead of showing them, so tests can check
    * both how many errors there were and their wording.
    */
   static class CollectingMessenger implements Messenger
   {
      final List<String> messages = new ArrayList<>();
      final List<String> errors = new ArrayList<>();
      
      @Override
      public void showMessage(String message)
      {
         messages.add(message);
      }
      
      @Override
      public void showError(String errorMessage)
      {
         errors.add(errorMessage);
      }
   }
   
   private static String read(Path path) throws Exception
   {
      return new String(Files.readAllBytes(path),StandardCharsets.UTF_8);
   }
   
   /**
    * The name resolves against the package of inst.Start; a missing resource gives a null stream,
    * so readAllBytes throws and the test fails there.
    */
   private static byte[] resource(String name) throws Exception
   {
      try(InputStream in = Start.class.getResourceAsStream(name)) {
         return in.readAllBytes();
      }
   }
   
   private Arguments arguments(String... args)
   {
      return new Arguments(args);
   }
   
   @Test
   void installWritesPayloadConfigsAndScripts() throws Exception
   {
      String dir = tmp.resolve("inst").toString();
      
      Installer.main(new String[]{Installer.INST_PATH_FLAG+"="+dir,Installer.JAVA_PROG_PATH_FLAG+"="+java});
      
      assertEquals(0,Installer.getExitCode());
      
      // Each line has the checksum-tool form "<digest>  ./<path>"; split drops a trailing empty
      // line.
      String[] lines = new String(resource("digests.txt"),StandardCharsets.UTF_8).split("\n");
      
      // Guards against an empty or truncated list letting the loop below pass without checking
      // anything.
      assertTrue(lines.length >= 5);
      
      for(String line : lines) {
         // The +3 skips the two spaces and the dot but keeps the slash: "ab  ./config/x" gives
         // "/config/x", which is appended to both "original_files" and the install directory.
         String path = line.substring(line.indexOf("  ./")+3);
         
         assertArrayEquals(resource("original_files"+path),Files.readAllBytes(Path.of(dir+path)),path);
      }
      
      byte[] base = Files.readAllBytes(Path.of(dir,"config","base.xml"));
      
      // These signed bytes are 0xEF 0xBB 0xBF, the UTF-8 byte order mark.
      assertArrayEquals(new byte[]{-17,-69,-65},new byte[]{base[0],base[1],base[2]});
      assertTrue(read(Path.of(dir,"config","base.xml")).contains("<DocumentRoot>"+dir+"/documentRoot</DocumentRoot>"));
      assertTrue(read(Path.of(dir,"config","base.xml")).contains("<KeyStore>"+dir+"/sslFiles/httpServer.ks</KeyStore>"));
      assertTrue(Files.isRegularFile(Path.of(dir,"config","shutdown.xml")));
      assertTrue(Files.isRegularFile(Path.of(dir,"documentRoot","index.html")));
      
      // Each pair gives a script name and the main class it must launch.
      for(String[] script : new String[][]{{"startup.sh","qhs.Start"},{"shutdown.sh","tool.Shutdown"}}) {
         Path path = Path.of(dir,script[0]);
         
         assertTrue(Files.isExecutable(path),script[0]);
         assertTrue(read(path).contains("\""+java+"\""),script[0]);
         assertTrue(read(path).contains(script[1]),script[0]);
      }
   }
   
   @Test
   void wrongArgumentCountOrHelpPrintsUsageAndCreatesNothing() throws Exception
   {
      String dir = tmp.resolve("inst").toString();
      // Restored in finally so that output from later tests is not lost in a dead buffer if main
      // throws.
      PrintStream out = System.out;
      
      // One argument short, and a help flag, must both print only the usage line.
      for(String[] args : new String[][]{
            {Installer.INST_PATH_FLAG+"="+dir},
            {Installer.INST_PATH_FLAG+"="+dir,Installer.HELP_FLAG}}) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         
         System.setOut(new PrintStream(buffer,true,StandardCharsets.UTF_8));
         
         try {
            Installer.main(args);
         }
         finally {
            System.setOut(out);
         }
         
         String printed = buffer.toString(StandardCharsets.UTF_8);
         
         assertEquals("命令格式:java -jar "+Installer.VERSION+"-inst.jar "+Installer.INST_PATH_FLAG+"=安装目录 "
               +Installer.JAVA_PROG_PATH_FLAG+"=可执行程序java的绝对路径",printed.trim());
         // Usage errors must stop the installer before it creates the install directory.
         assertFalse(new File(dir).exists());
      }
   }
   
   @Test
   void argumentErrorsStopWithTheirCodes() throws Exception
   {
      String dir = tmp.resolve("inst").toString();
      Path plainFile = Files.createFile(tmp.resolve("plain"));
      // Pairs of arguments and the exit code the checker must leave; the plain-file case comes
      // last because its messenger is checked after the loop.
      Object[][] cases = {
         {arguments(Installer.JAVA_PROG_PATH_FLAG+"="+java),1020},
         {arguments(Installer.INST_PATH_FLAG+"="+dir),1070},
         {arguments(Installer.INST_PATH_FLAG+"="+dir,Installer.JAVA_PROG_PATH_FLAG+"="+dir+"/missing"),1080},
         {arguments(Installer.INST_PATH_FLAG+"="+dir,Installer.JAVA_PROG_PATH_FLAG+"="+dir),1090},
         {arguments(Installer.INST_PATH_FLAG+"="+dir,Installer.JAVA_PROG_PATH_FLAG+"="+plainFile),1100},
         {arguments(Installer.INST_PATH_FLAG+"="+plainFile,Installer.JAVA_PROG_PATH_FLAG+"="+java),1030},
      };
      
      // Declared outside the loop so that after it, it still holds the errors from the last case.
      CollectingMessenger messenger = null;
      
      for(Object[] c : cases) {
         messenger = new CollectingMessenger();
         
         assertFalse(new DefaultArgumentsChecker().checkArguments(false,(Arguments)c[0],new DefaultDirectoryCreator(),messenger));
         assertEquals(c[1],Installer.getExitCode());
         assertEquals(1,messenger.errors.size(),messenger.errors.toString());
      }
      
      assertEquals(List.of("“"+plainFile+"”不是目录。"),messenger.errors);
      
      // Components are handed over as parallel arrays of keys and values; these arguments lack the
      // java path.
      InstallerRunner runner = new InstallerRunner(
            new String[]{ComponentKeys.ARGUMENTS,ComponentKeys.MESSAGE_SHOWER},
            new Object[]{cases[1][0],new CollectingMessenger()});
      
      assertFalse(runner.run(false));
      // The runner leaves 9010 here, not the 1070 the checker alone leaves for the same arguments.
      assertEquals(9010,Installer.getExitCode());
   }
   
   @Test
   void runnerReportsFailedStageThroughReplacedMessenger() throws Exception
   {
      Path dir = tmp.resolve("inst");
      
      Files.createDirectories(dir);
      // A regular file named config blocks the creation of config/base.xml, the stage expected to
      // fail with 9040.
      Files.createFile(dir.resolve("config"));
      
      CollectingMessenger messenger = new CollectingMessenger();
      InstallerRunner runner = new InstallerRunner(
            new String[]{ComponentKeys.ARGUMENTS,ComponentKeys.MESSAGE_SHOWER},
            new Object[]{arguments(Installer.INST_PATH_FLAG+"="+dir,Installer.JAVA_PROG_PATH_FLAG+"="+java),messenger});
      
      assertFalse(runner.run(false));
      assertEquals(9040,Installer.getExitCode());
      assertEquals(List.of("不能创建"+dir+"/config/base.xml文件。"),messenger.errors);
   }
   
   @Test
   void desktopDirIsLoadedAndParsed() throws Exception
   {
      Path configHome = Files.createDirectories(tmp.resolve("cfg"));
      // getParent turns "home/.config" back into "home", which stands in as the home directory.
      Path home = Files.createDirectories(tmp.resolve("home/.config")).getParent();
      
      Files.writeString(configHome.resolve("user-dirs.dirs"),"a");
      Files.writeString(home.resolve(".config/user-dirs.dirs"),"b");
      
      DefaultUserDirsLoader loader = new DefaultUserDirsLoader();
      
      // A user-dirs.dirs under the first argument is preferred; with null the loader falls back to
      // ".config/user-dirs.dirs" under the home directory.
      assertArrayEquals("a".getBytes(),loader.load(configHome.toString(),home.toString()));
      assertArrayEquals("b".getBytes(),loader.load(null,home.toString()));
      
      DefaultDesktopDirParser parser = new DefaultDesktopDirParser();
      
      // Lines starting with # are skipped and $HOME is replaced from this process's real HOME
      // variable, so the expected value depends on the environment.
      assertEquals(System.getenv("HOME")+"/Desk",parser.parseDesktopDir(
            "# XDG_DESKTOP_DIR=\"/commented\"\nXDG_DESKTOP_DIR=\"$HOME/Desk\"\n".getBytes()));
      assertEquals("/data/Desk",parser.parseDesktopDir("XDG_DESKTOP_DIR=\"/data/Desk\"\n".getBytes()));
      // A relative path and an empty value both give null, as does null input.
      assertNull(parser.parseDesktopDir("XDG_DESKTOP_DIR=\"Desk\"\n".getBytes()));
      assertNull(parser.parseDesktopDir("XDG_DESKTOP_DIR=\"\"\n".getBytes()));
      assertNull(parser.parseDesktopDir(null));
   }
   
   @Test
   void directoriesCreatorCreatesListedFoldersAndStopsAtAFile() throws Exception
   {
      String dir = tmp.resolve("inst").toString();
      DefaultDirectoriesCreator creator = new DefaultDirectoriesCreator();
      
      // Nested folders such as b/c are created along with their parents.
      assertTrue(creator.ensureDirectories(new DefaultDirectoryCreator(),dir,new String[]{dir+"/a",dir+"/b/c"},new CollectingMessenger()));
      assertTrue(new File(dir+"/a").isDirectory() && new File(dir+"/b/c").isDirectory());
      
      Files.createFile(Path.of(dir,"f"));
      
      // "a" already exists and passes, but "f" is a regular file, so creation stops with code
      // 3020.
      assertFalse(creator.ensureDirectories(new DefaultDirectoryCreator(),dir,new String[]{dir+"/a",dir+"/f"},new CollectingMessenger()));
      assertEquals(3020,Installer.getExitCode());
   }
   
   @Test
   void publicHelpers() throws Exception
   {
      assertTrue(Installer.endsWithUnderscoreAfterZeros("a_000"));
      assertFalse(Installer.endsWithUnderscoreAfterZeros("a10"));
      // A missing file gives null rather than an exception.
      assertNull(Installer.readFileBytes(tmp.resolve("missing").toString()));
      // writeString returns the path it wrote, which is passed straight on to the reader.
      assertArrayEquals("x".getBytes(),Installer.readFileBytes(Files.writeString(tmp.resolve("x"),"x").toString()));
   }
}
