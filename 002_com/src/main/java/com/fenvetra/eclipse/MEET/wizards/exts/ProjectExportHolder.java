/*
 * Pairs a resource to export with either a base resource or an explicit destination, and turns
 * that pairing into display text and an output path. The constructor stores the base's path
 * segment count once, and getText and getDestinationPath strip that many leading segments from a
 * full path; an optional container name is then put in front of the destination. An explicit
 * destination, when set, is returned as is and skips all path work. Equality and hashing look only
 * at the resource, while isSame also compares the base.
 */
package com.fenvetra.eclipse.MEET.wizards.exts;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Maintains a relationship between a base resource and the resource, relative to that
 * base, that gets exported.
 */
public class ProjectExportHolder 
{
        IResource fResource;
        IResource fBase;
        /**
         * Count of leading path segments stripped from a full path; -1 when an explicit
         * destination is used.
         */
        int fBaseLength;
        IPath fContainerPath = null;
        IPath fExplicitDestination;
        public ProjectExportHolder(IResource res) 
        {
            this(null, null, res);
        }

        // optional container path is prepended to destinations relative to the base
        public ProjectExportHolder(String containerName, IResource base, IResource res)
        {
            if (containerName != null) {
                fContainerPath = new Path(containerName);
            }
            fResource = res;
            fBase = base;
            fExplicitDestination = null;
            if (fBase != null) {
                IPath basePath = fBase.getFullPath();
                fBaseLength = basePath.segmentCount();
            } else {
                // Without a base, only the resource's own name is kept: /proj/src/a.txt has 3
                // segments, so the length is 2, leaving a.txt.
                fBaseLength = res.getFullPath().segmentCount() - 1;
            }
        }

        public ProjectExportHolder(IPath destination, IResource res)
        {
            fResource = res;
            fBase = null;
            fBaseLength = -1;
            fExplicitDestination = destination;
        }

        /**
         * Hashes only the resource, like equals, so holders for one resource with different bases
         * count as one entry in a hash set.
         */
        @Override
        public int hashCode() 
        {
            return fResource.hashCode();
        }


        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ProjectExportHolder)) {
                return false;
            }
            ProjectExportHolder oHolder = (ProjectExportHolder)o;
            if (fResource.equals(oHolder.getResource())) {
                return true;
            }
            return false;
        }

        public IResource getResource()
        {
            return fResource;
        }

        public String getText() 
        {
            // Holders without a base, including those from the single-argument constructor, show
            // the full workspace path.
            if (fBase == null) {
                return fResource.getFullPath().toString();
            }

            IPath resPath = fResource.getFullPath();
            // Example: base /proj/src (2 segments) and resource /proj/src/pkg/a.txt give
            // pkg/a.txt.
            IPath path = resPath.removeFirstSegments(fBaseLength);
            return path.toString();
        }

        @Override
        public String toString() 
        {
            return fResource.toString();
        }

        public boolean isSame(ProjectExportHolder other) {
            // Unlike equals, the base must match too, and two null bases count as equal.
            if ((fBase == null ? other.fBase == null : fBase.equals(other.fBase)) &&
                    fResource.equals(other.fResource)) {
                return true;
            }
            return false;
        }

        /**
         * Accepts any resource, not only fResource, and strips this holder's base length from that
         * resource's path.
         */
        public IPath getDestinationPath(IResource res, boolean onlyCreateSelectedDirs)
        {
            if (fExplicitDestination != null) {
                return fExplicitDestination;
            }
            IPath fullPath = res.getFullPath();
            if (onlyCreateSelectedDirs) {
                IPath tmpPath = fullPath.removeFirstSegments(fBaseLength);
                if (fContainerPath == null) {
                    return tmpPath;
                } else {
                    // Example: container lib and tmpPath pkg/a.txt give lib/pkg/a.txt.
                    return fContainerPath.append(tmpPath);
                }
            }
            // When onlyCreateSelectedDirs is false, the full workspace path is returned unchanged.
            return fullPath;
        }

        public IPath getDestinationPath(boolean onlyCreateSelectedDirs)
        {
            return getDestinationPath(fResource, onlyCreateSelectedDirs);
        }

    }
