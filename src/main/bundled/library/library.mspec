<?xml version="1.0" encoding="utf-8"?>
<package>
  <metadata>
    <id>library</id>
    <version>1.0</version>
    <description>Library of the reader</description>
  </metadata>
</package>
