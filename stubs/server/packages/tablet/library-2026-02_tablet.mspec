<?xml version="1.0" encoding="utf-8"?>
<package>
  <metadata>
    <id>library-2026-02_tablet</id>
    <version>1.0</version>
    <description>February 2026 issue for the clipper (tablet)</description>
  </metadata>
</package>
