/*
 * Ant task that builds an MSI by sending a package directory to a remote InstallShield REST
 * service. execute zips inputPackageDir next to itself and posts the zip as a multipart upload to
 * port 8080 of restServiceHost, passing the task's string attributes as query parameters. A
 * successful response body is saved to outputMsiFile. Any failure, local or remote, ends the build
 * with an exception.
 */
package com.soltevo.axx.install;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.zeroturnaround.zip.ZipUtil;

public class InstallShieldTask extends Task {

  private File inputPackageDir;
  /**
   * This is a relative path, so by default the MSI is written to Setup.msi in the JVM's working
   * directory.
   */
  private File outputMsiFile = new File("Setup.msi");

  private String restServiceHost;
  private String packageRootPathVar;
  /**
   * These attributes default to empty strings, so unset ones are still sent as query parameters
   * with empty values.
   */
  private String serviceDebug = "";
  private String releaseConfiguration = "";
  private String productConfiguration = "";
  private String preprocessorDefines = "";
  private String setupExeCreation = "";
  private String releaseFlags = "";
  private String pathVariable = "";
  private String patchConfig = "";
  private String releaseName = "";
  private String productVersion = "";
  private String propertyDefines = "";
  private String installShieldVersion = "";
  /**
   * Set by generateZipFile and read by runService, so it is only valid after generateZipFile has
   * returned.
   */
  private File zipFile;

  public void setInputPackageDir(File inputPackageDir) {
    this.inputPackageDir = inputPackageDir;
  }

  public void setOutputMsiFile(File outputMsiFile) {
    this.outputMsiFile = outputMsiFile;
  }

  public void setRestServiceHost(String restServiceHost) {
    this.restServiceHost = restServiceHost;
  }

  public void setPackageRootPathVar(String packageRootPathVar) {
    this.packageRootPathVar = packageRootPathVar;
  }

  public void setServiceDebug(String serviceDebug) {
    this.serviceDebug = serviceDebug;
  }

  public void setProductConfiguration(String productConfiguration) {
    this.productConfiguration = productConfiguration;
  }

  public void setReleaseConfiguration(String releaseConfiguration) {
    this.releaseConfiguration = releaseConfiguration;
  }

  public void setPreprocessorDefines(String preprocessorDefines) {
    this.preprocessorDefines = preprocessorDefines;
  }

  public void setSetupExeCreation(String setupExeCreation) {
    this.setupExeCreation = setupExeCreation;
  }

  public void setReleaseFlags(String releaseFlags) {
    this.releaseFlags = releaseFlags;
  }

  public void setPathVariable(String pathVariable) {
    this.pathVariable = pathVariable;
  }

  public void setPatchConfig(String patchConfig) {
    this.patchConfig = patchConfig;
  }

  public void setReleaseName(String releaseName) {
    this.releaseName = releaseName;
  }

  public void setProductVersion(String productVersion) {
    this.productVersion = productVersion;
  }

  public void setPropertyDefines(String propertyDefines) {
    this.propertyDefines = propertyDefines;
  }

  public void setInstallShieldVersion(String installShieldVersion) {
    this.installShieldVersion = installShieldVersion;
  }

  @Override
  public void execute() throws BuildException {
    try {
      runService();
    } catch (Exception e) {
      // Throwables.propagate rethrows unchecked exceptions such as BuildException unchanged and
      // wraps checked ones in a RuntimeException, so every failure still aborts the build.
      Throwables.propagate(e);
    }
  }

  private void runService() throws BuildException, Exception {
    // This must run first: it validates the input directory and assigns zipFile, which the
    // multipart body below uploads.
    generateZipFile();

    // Each attribute is sent under a fixed query parameter name. The request always uses plain
    // http on port 8080 at path /installShield.
    HttpPost httpPost = new HttpPost(new URIBuilder()
        .setScheme("http")
        .setHost(restServiceHost).setPort(8080)
        .setPath("/installShield")
        .setParameter("packageRootPathVar", packageRootPathVar)
        .setParameter("debug", serviceDebug)
        .setParameter("a", productConfiguration)
        .setParameter("c", releaseConfiguration)
        .setParameter("d", preprocessorDefines)
        .setParameter("e", setupExeCreation)
        .setParameter("f", releaseFlags)
        .setParameter("l", pathVariable)
        .setParameter("patch_config", patchConfig)
        .setParameter("r", releaseName)
        .setParameter("y", productVersion)
        .setParameter("z", propertyDefines)
        .setParameter("installShieldVersion", installShieldVersion)
        .build()
    );

    MultipartEntityBuilder builder = MultipartEntityBuilder.create()
        .addBinaryBody("file", zipFile)
        .setContentType(ContentType.MULTIPART_FORM_DATA);
    httpPost.setEntity(builder.build());
    httpPost.addHeader("Connection", "Keep-Alive");
    httpPost.addHeader("Cache-Control", "no-cache");

    final CloseableHttpClient client = HttpClients.createDefault();
    CloseableHttpResponse response = client.execute(httpPost);

    try {
      // Any status other than 200 counts as failure. The service's response body is logged with
      // each <br/> turned into a line break before the build is stopped.
      if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
        getProject().log(IOUtils.toString(response.getEntity().getContent())
            .replaceAll("<br/>", System.lineSeparator()));
        throw new BuildException("Error from InstallShield service");
      }

      // On success the whole response body is the MSI, and it is copied byte for byte to
      // outputMsiFile.
      try (InputStream in = response.getEntity().getContent();
          OutputStream out = new FileOutputStream(outputMsiFile)) {
        IOUtils.copy(in, out);
      }
    } finally {
      // This runs on both paths, so the connection, response and client are released even when the
      // status check throws.
      httpPost.releaseConnection();
      response.close();
      client.close();
    }
  }

  /**
   * Zips inputPackageDir, which must contain exactly the directories "control" and "data".
   */
  private void generateZipFile() throws BuildException {
    if (inputPackageDir.isDirectory()) {
      List<File> subdirs = Lists.newArrayList(inputPackageDir.listFiles());
      // Sorting by name puts control before data whatever order listFiles returns, so a listing of
      // [data, control] still passes the positional checks below.
      Collections.sort(subdirs, NameFileComparator.NAME_COMPARATOR);
      // Exactly two entries are allowed. An extra file or directory, or a name that differs in
      // case, fails validation.
      if (subdirs.size() == 2
          && "control".equals(subdirs.get(0).getName()) && subdirs.get(0).isDirectory()
          && "data".equals(subdirs.get(1).getName()) && subdirs.get(1).isDirectory()) {
        try {
          // The zip is a sibling of the input directory: /build/pkg becomes /build/pkg.zip.
          zipFile = new File(inputPackageDir.getAbsolutePath() + ".zip");
          ZipUtil.pack(inputPackageDir, zipFile);
          return;
        } catch (Exception e) {
          throw new BuildException("Failed to ZIP project source", e);
        }
      }
      throw new BuildException("inputPackageDir must contain control and data directories");
    }
    throw new BuildException("inputPackageDir must be a directory");
  }
}
