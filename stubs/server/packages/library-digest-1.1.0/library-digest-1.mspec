<?xml version="1.0" encoding="utf-8"?>
<package>
  <metadata>
    <id>library-digest-1</id>
    <version>1.0</version>
    <description>Clinical Digest, first issue</description>
    <releaseNotes>First edition</releaseNotes>
  </metadata>
</package>
