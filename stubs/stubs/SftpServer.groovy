/*
 * Stand-in for the host a bundle is deployed to: an SFTP server on 127.0.0.1 (Apache MINA SSHD)
 * whose file system is a local folder with a deploy/ folder in it. It takes one user and password
 * and listens on a free port.
 */
package stubs

import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

class SftpServer implements Closeable {

    private final SshServer server

    SftpServer(File root, String user, String password) {
        new File(root, 'deploy').mkdirs()
        server = SshServer.setUpDefaultServer()
        server.host = '127.0.0.1'
        server.port = 0
        server.keyPairProvider = new SimpleGeneratorHostKeyProvider()
        server.passwordAuthenticator = { u, p, session -> u == user && p == password } as PasswordAuthenticator
        server.subsystemFactories = [new SftpSubsystemFactory()]
        server.fileSystemFactory = new VirtualFileSystemFactory(root.toPath())
        server.start()
    }

    int getPort() {
        server.port
    }

    /**
     * Writes this host's keys to a known_hosts file, as ssh-keyscan would, and returns the file.
     */
    File knownHosts(File file) {
        file.text = server.keyPairProvider.loadKeys(null).collect { key ->
            "[${server.host}]:${port} ${PublicKeyEntry.toString(key.public)}\n"
        }.join('')
        file
    }

    @Override
    void close() {
        server.stop(true)
    }
}
