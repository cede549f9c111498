<?xml version="1.0" encoding="utf-8"?>
<package>
  <metadata>
    <id>library-2026-01</id>
    <version>1.0</version>
    <authors>Reader Press</authors>
    <owners>Reader Press</owners>
    <requireLicenseAcceptance>false</requireLicenseAcceptance>
    <description>January 2026 issue</description>
    <releaseNotes>First edition</releaseNotes>
    <tags>magazine</tags>
  </metadata>
</package>
