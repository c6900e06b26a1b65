/*
 * Wires up one unary gRPC method, "Call", which takes a FunctionTypeProtos.Request and returns a
 * FunctionTypeProtos.Reply, for both clients and servers. METHOD_CALL is the shared descriptor.
 * The three stub kinds pass it to ClientCalls to issue calls. A server class extending
 * StringFunctionImplBase registers it through bindService, where MethodHandlers routes each
 * incoming request back to call by method id. getServiceDescriptor lazily builds a single
 * ServiceDescriptor that links METHOD_CALL to the proto schema through the descriptor suppliers.
 */
package io.ralvatro.sidecar.grpc.function;

import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

public final class StringFunctionGrpc {

  /**
   * Only static members and nested types live here, so the private constructor keeps the class
   * from being instantiated.
   */
  private StringFunctionGrpc() {}

  /**
   * Must equal the proto package plus service name. METHOD_CALL builds its full name from it:
   * "function.StringFunction/Call".
   */
  public static final String SERVICE_NAME = "function.StringFunction";

  // Static method descriptors that strictly reflect the proto.
  public static final MethodDescriptor<io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request,
      io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply> METHOD_CALL =
      MethodDescriptor.<io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request, io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply>newBuilder()
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(MethodDescriptor.generateFullMethodName(
              SERVICE_NAME, "Call"))
          .setRequestMarshaller(ProtoUtils.marshaller(io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request.getDefaultInstance()))
          .setResponseMarshaller(ProtoUtils.marshaller(io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply.getDefaultInstance()))
          .setSchemaDescriptor(new StringFunctionMethodDescriptorSupplier("Call"))
          .build();

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static StringFunctionStub newStub(Channel channel) {
    // Each factory wraps the channel with default CallOptions. Per-call settings such as deadlines
    // come from AbstractStub's with* methods, which produce a new stub through build.
    return new StringFunctionStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static StringFunctionBlockingStub newBlockingStub(
      Channel channel) {
    return new StringFunctionBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static StringFunctionFutureStub newFutureStub(
      Channel channel) {
    return new StringFunctionFutureStub(channel);
  }

  public static abstract class StringFunctionImplBase implements BindableService {

    public void call(io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request request,
        StreamObserver<io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply> responseObserver) {
      // By default this replies to the client with an UNIMPLEMENTED status. A subclass overrides
      // call to serve the method and must finish responseObserver itself.
      ServerCalls.asyncUnimplementedUnaryCall(METHOD_CALL, responseObserver);
    }

    @java.lang.Override public final ServerServiceDefinition bindService() {
      // Pairs METHOD_CALL with a MethodHandlers carrying METHODID_CALL, so requests to
      // "function.StringFunction/Call" reach this instance's call. The method added here must
      // match those listed in getServiceDescriptor.
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            METHOD_CALL,
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request,
                io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply>(
                  this, METHODID_CALL)))
          .build();
    }
  }

  public static final class StringFunctionStub extends AbstractStub<StringFunctionStub> {
    private StringFunctionStub(Channel channel) {
      super(channel);
    }

    private StringFunctionStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected StringFunctionStub build(Channel channel,
        CallOptions callOptions) {
      // AbstractStub calls this when a with* method changes options, so the new stub keeps the
      // same channel and takes the new CallOptions.
      return new StringFunctionStub(channel, callOptions);
    }

    public void call(io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request request,
        StreamObserver<io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply> responseObserver) {
      // The result arrives on responseObserver rather than as a return value: either onNext with
      // the reply followed by onCompleted, or onError.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(METHOD_CALL, getCallOptions()), request, responseObserver);
    }
  }

  public static final class StringFunctionBlockingStub extends AbstractStub<StringFunctionBlockingStub> {
    private StringFunctionBlockingStub(Channel channel) {
      super(channel);
    }

    private StringFunctionBlockingStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected StringFunctionBlockingStub build(Channel channel,
        CallOptions callOptions) {
      return new StringFunctionBlockingStub(channel, callOptions);
    }

    public io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply call(io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request request) {
      // Blocks the calling thread until the reply arrives. A failed call surfaces as a
      // StatusRuntimeException carrying the call's status.
      return ClientCalls.blockingUnaryCall(
          getChannel(), METHOD_CALL, getCallOptions(), request);
    }
  }

  public static final class StringFunctionFutureStub extends AbstractStub<StringFunctionFutureStub> {
    private StringFunctionFutureStub(Channel channel) {
      super(channel);
    }

    private StringFunctionFutureStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected StringFunctionFutureStub build(Channel channel,
        CallOptions callOptions) {
      return new StringFunctionFutureStub(channel, callOptions);
    }

    public ListenableFuture<io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply> call(
        io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request request) {
      // The returned future completes with the reply, or fails with the call's status if the call
      // fails.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(METHOD_CALL, getCallOptions()), request);
    }
  }

  /**
   * MethodHandlers.invoke switches on this id. Adding a method would need a distinct id plus a
   * matching case in that switch.
   */
  private static final int METHODID_CALL = 0;

  /**
   * Implements all four server call shapes, so one handler class could serve any method kind. Only
   * the unary invoke has a real case.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final StringFunctionImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(StringFunctionImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // bindService creates this handler with METHODID_CALL (0), so the request and observer are
      // cast to the proto types and forwarded to serviceImpl.call. Any other id throws
      // AssertionError.
      switch (methodId) {
        case METHODID_CALL:
          serviceImpl.call((io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request) request,
              (StreamObserver<io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // Call is unary, so no streaming method is registered, and reaching this overload throws
      // AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  private static abstract class StringFunctionBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    StringFunctionBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Both suppliers resolve their schema from this file descriptor, which gives
      // reflection-based tools access to the proto definitions.
      return FunctionProtos.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks up the service by its short name inside the proto file. It yields null if the file
      // defines no "StringFunction".
      return getFileDescriptor().findServiceByName("StringFunction");
    }
  }

  private static final class StringFunctionFileDescriptorSupplier
      extends StringFunctionBaseDescriptorSupplier {
    StringFunctionFileDescriptorSupplier() {}
  }

  private static final class StringFunctionMethodDescriptorSupplier
      extends StringFunctionBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    private final String methodName;

    StringFunctionMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method named at construction, "Call" for METHOD_CALL, within the service
      // descriptor above.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Declared volatile so that, under the double-checked locking below, other threads see a fully
   * built descriptor once one thread publishes it.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  public static ServiceDescriptor getServiceDescriptor() {
    // Reads the volatile field once into a local, so the fast path after initialization costs a
    // single volatile read.
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (StringFunctionGrpc.class) {
        // Checks again under the lock, because another thread may have built the descriptor while
        // this one waited; without this check the descriptor would be built twice.
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new StringFunctionFileDescriptorSupplier())
              .addMethod(METHOD_CALL)
              .build();
        }
      }
    }
    return result;
  }
}
