// kotlin-android-extensions is built against kotlin-compiler-embeddable (IntelliJ classes under
// org.jetbrains.kotlin.com.intellij) while kotlin-maven-plugin runs the unshaded kotlin-compiler:
// rewrite those references to com.intellij so the plugin loads as -Xplugin.
import java.util.zip.*
import org.objectweb.asm.*
import org.objectweb.asm.commons.*

def dir = new File(project.build.directory, 'kae')
def src = new File(dir, 'kotlin-android-extensions.jar')
def out = new File(project.properties['kae.jar'])
if (out.exists() && out.lastModified() >= src.lastModified()) return
def remapper = new Remapper() {
  String map(String name) { name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name }
  Object mapValue(Object v) { v instanceof String && v.startsWith('org.jetbrains.kotlin.com.intellij.') ? v.substring('org.jetbrains.kotlin.'.length()) : super.mapValue(v) }
}
new ZipInputStream(src.newInputStream()).withCloseable { zin ->
  new ZipOutputStream(out.newOutputStream()).withCloseable { zout ->
    for (def e = zin.nextEntry; e != null; e = zin.nextEntry) {
      if (e.directory) continue
      byte[] bytes = zin.readAllBytes()
      if (e.name.endsWith('.class')) {
        def w = new ClassWriter(0)
        new ClassReader(bytes).accept(new ClassRemapper(w, remapper), 0)
        bytes = w.toByteArray()
      }
      zout.putNextEntry(new ZipEntry(e.name)); zout.write(bytes); zout.closeEntry()
    }
  }
}
log.info('kotlin-android-extensions relocated to ' + out)
