<?xml version="1.0" encoding="utf-8"?>
<package>
  <metadata>
    <id>library-2026-01_tablet</id>
    <version>1.1</version>
    <description>January 2026 issue for the clipper (tablet), revised</description>
  </metadata>
</package>
