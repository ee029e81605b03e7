package com.talbero.workflow.business.util;

import com.talbero.framework.util.BizFailure;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.core.util.DroolsStreamUtils;
import org.drools.io.ResourceFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.List;

/** Stand-in for the host platform's knowledge base helpers: knowledge bases are built with the rule engine library. */
public final class JbpmUtils {

    private JbpmUtils() {
    }

    /** @return a knowledge base of the group's resources (class-path files of their resource types) */
    @NotNull
    public static KnowledgeBase getKnowledgeBaseFor(@NotNull final ResourceGroup inResourceGroup) {
        KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        for (Resource resource : inResourceGroup.getResgrpResourcesToGroups()) {
            builder.add(ResourceFactory.newClassPathResource(resource.getResFileName()), resourceTypeOf(resource.getResType(), resource.getResFileName()));
        }
        return build(builder);
    }

    /** @return the knowledge base read back from its marshaled form */
    @NotNull
    public static KnowledgeBase getKnowledgeBaseFor(@NotNull final byte[] inMarshaledKnowledgeBase) {
        try {
            return (KnowledgeBase) DroolsStreamUtils.streamIn(inMarshaledKnowledgeBase);
        } catch (IOException | ClassNotFoundException e) {
            throw BizFailure.create("cannot read the knowledge base: " + e);
        }
    }

    /** @return the marshaled form of the knowledge base */
    @NotNull
    public static byte[] getMarshaledKnowledgeBaseFor(@NotNull final KnowledgeBase inKnowledgeBase) {
        try {
            return DroolsStreamUtils.streamOut(inKnowledgeBase);
        } catch (IOException e) {
            throw BizFailure.create("cannot write the knowledge base: " + e);
        }
    }

    /** @return a knowledge base of the class-path files, each of the resource type its extension names */
    @NotNull
    public static KnowledgeBase createKnowledgeBaseFromList(@NotNull final List<String> inResourcePaths) {
        KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        for (String path : inResourcePaths) {
            builder.add(ResourceFactory.newClassPathResource(path), resourceTypeOf(null, path));
        }
        return build(builder);
    }

    /**
     * @return the resource type named by the given text (a type name, or a qualified constant such as
     * "org.drools.builder.ResourceType.BPMN2"), else the type the file's extension names
     */
    @NotNull
    private static ResourceType resourceTypeOf(@Nullable final String inType, @NotNull final String inPath) {
        ResourceType type = null;
        if (inType != null) {
            type = ResourceType.getResourceType(inType.substring(inType.lastIndexOf('.') + 1));
        }
        if (type == null) {
            type = ResourceType.determineResourceType(inPath);
        }
        if (type == null) {
            throw BizFailure.create("unknown resource type of " + inPath);
        }
        return type;
    }

    private static KnowledgeBase build(final KnowledgeBuilder inBuilder) {
        if (inBuilder.hasErrors()) {
            throw BizFailure.create("cannot build the knowledge base: " + inBuilder.getErrors());
        }
        KnowledgeBase knowledgeBase = KnowledgeBaseFactory.newKnowledgeBase();
        knowledgeBase.addKnowledgePackages(inBuilder.getKnowledgePackages());
        return knowledgeBase;
    }
}
